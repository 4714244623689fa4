/*
 * Lists six RTF paragraph styles numbered 0 to 5. Each constant's toString gives its style sheet
 * entry, with the \s control word carrying the same number that getId returns.
 */
package com.dorrenia.jrtf;

public enum RtfHeaderStyle {
	
	NORMAL(0) {
		@Override
		public String toString() { return "{\\s0 Normal;}"; };
	},
	HEADER_1(1) {
		@Override
		public String toString() { return "{\\s1 Heading 1;}"; };
	},
	HEADER_2(2) {
		@Override
		public String toString() { return "{\\s2 Heading 2;}"; };
	},
	HEADER_3(3) {
		@Override
		public String toString() { return "{\\s3 Heading 3;}"; };
	},
	HEADER_4(4) {
		@Override
		public String toString() { return "{\\s4 Heading 4;}"; };
	},
	HEADER_5(5) {
		@Override
		public String toString() { return "{\\s5 Heading 5;}"; };
	};
	
	RtfHeaderStyle(int id) { this.id = id; }
	
	public int getId() {
		return id;
	}
	
	private int id;

}
