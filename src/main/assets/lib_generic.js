/* Rules for any site: which fields are shown, which is the login, which form is a registration, which identity value a field takes and how a form is submitted. A domain script defines stickyRules in the same form. */
var stickyRules = {
    identityKeys: {
        "honorific-prefix": "identity_Person_Title", "given-name": "identity_Person_FirstName",
        "additional-name": "identity_Person_MiddleName", "family-name": "identity_Person_LastName",
        "name": "identity_Person_FullName", "email": "identity_WebPerson_Email",
        "tel": "identity_Person_CellularPhone", "url": "identity_Person_Website",
        "country": "identity_Address_Country", "country-name": "identity_Address_Country",
        "address-level1": "identity_Address_State", "address-level2": "identity_Address_City",
        "postal-code": "identity_Address_Zip", "street-address": "identity_Address_AddressLine1",
        "address-line1": "identity_Address_AddressLine1", "address-line2": "identity_Address_AddressLine2",
        "organization": "identity_Business_CompanyName", "organization-title": "identity_Business_JobTitle",
        "iban": "identity_Business_Iban", "vat": "identity_Business_VatNumber",
        "cc-name": "identity_CreditCard_CardUserName", "cc-number": "identity_CreditCard_CardNumber",
        "cc-csc": "identity_CreditCard_ValidationCode", "cc-type": "identity_CreditCard_Type",
        "swift": "identity_BankAccount_SWIFT", "bic": "identity_BankAccount_SWIFT",
        "account-number": "identity_BankAccount_AccountNumber", "routing-number": "identity_BankAccount_RoutingNumber"
    },
    isVisible: function(input) {
        if (input.type == "hidden" || input.disabled) { return false; }
        return input.offsetWidth > 0 || input.offsetHeight > 0 || input.getClientRects().length > 0;
    },
    isPassword: function(input) { return input.type == "password"; },
    isText: function(input) {
        var t = (input.type || "text").toLowerCase();
        return t == "text" || t == "email" || t == "tel" || t == "number";
    },
    loginField: function(inputs) {
        var login = null;
        for (var i = 0; i < inputs.length; i++) {
            if (this.isPassword(inputs[i])) { if (login) { return login; } }
            else if (this.isText(inputs[i])) { login = inputs[i]; }
        }
        return login;
    },
    isRegistration: function(container, passwords) {
        if (passwords.length > 1) { return true; }
        return passwords.length == 1 && passwords[0].getAttribute("autocomplete") == "new-password";
    },
    identityKey: function(input) {
        var names = [input.getAttribute("autocomplete"), input.name, input.id];
        for (var i = 0; i < names.length; i++) {
            if (!names[i]) { continue; }
            var parts = names[i].toLowerCase().split(" ");
            var key = this.identityKeys[parts[parts.length - 1]];
            if (key) { return key; }
        }
        return null;
    },
    submit: function(container) {
        var buttons = container.querySelectorAll("input[type=submit], button[type=submit], button:not([type]), input[type=image]");
        if (buttons.length > 0) { buttons[0].click(); }
        else if (container.tagName == "FORM") { container.submit(); }
    }
};
