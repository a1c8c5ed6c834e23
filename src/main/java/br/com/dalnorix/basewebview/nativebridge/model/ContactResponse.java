/*
 * Holds the result of a contacts request, which Gson turns into the callback data sent to the
 * page; one constructor marks a picked contact as granted, and the other records a denial.
 */
package br.com.dalnorix.basewebview.nativebridge.model;

public class ContactResponse {
    public String name;
    public String phone;
    public boolean permissionGranted;
    public boolean permanent; //denied earlier, ask user to enable on settings

    public ContactResponse() {}

    public ContactResponse(String name, String phone) {
        this.name = name;
        this.phone = phone;
        permissionGranted = true;
    }

    public ContactResponse(boolean permission, boolean permanent) {
        this.permissionGranted = permission;
        this.permanent = permanent;
    }
}
