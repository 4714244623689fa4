#!/usr/bin/env bash
# Two network namespaces NAMEa and NAMEb, linked by a veth pair on 10.99.0.0/24 and to nothing
# else: one Wi-Fi network for two app instances (local sync). netns.sh NAME up | netns.sh NAME down
set -eu
a=${1}a b=${1}b
ip netns del "$a" 2>/dev/null || true
ip netns del "$b" 2>/dev/null || true
[ "$2" = down ] && exit 0
ip netns add "$a"
ip netns add "$b"
ip link add "$a-v" netns "$a" type veth peer name "$b-v" netns "$b"
ip -n "$a" addr add 10.99.0.1/24 broadcast + dev "$a-v"
ip -n "$b" addr add 10.99.0.2/24 broadcast + dev "$b-v"
for n in "$a" "$b"; do ip -n "$n" link set lo up; ip -n "$n" link set "$n-v" up; done
