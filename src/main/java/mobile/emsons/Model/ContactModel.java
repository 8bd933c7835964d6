/*
 * Holds one contact's identifying, name and company fields as plain strings behind getters and
 * setters. Setters store values as given, without checks, and each field stays null until set.
 */
package mobile.emsons.Model;

public class ContactModel {

    private String CompanyName;
    /**
     * The ID is a String, so no numeric parsing or range check happens here.
     */
    private String ContactID;

    public String getContactID() {
        return ContactID;
    }

    public void setContactID(String contactID) {
        ContactID = contactID;
    }

    public String getUserType() {
        return UserType;
    }

    public void setUserType(String userType) {
        UserType = userType;
    }

    private String UserType;

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    private String FirstName;
    private String LastName;

    public String getCompanyName() {
        return CompanyName;
    }

    public void setCompanyName(String companyName) {
        CompanyName = companyName;
    }
}
