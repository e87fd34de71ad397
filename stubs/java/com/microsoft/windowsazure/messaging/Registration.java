// Stand-in for the Azure notification hub's Registration (com.microsoft.windowsazure.messaging).
package com.microsoft.windowsazure.messaging;

public class Registration {
    private final String mRegistrationId;

    Registration(String registrationId) {
        mRegistrationId = registrationId;
    }

    public String getRegistrationId() {
        return mRegistrationId;
    }
}
