/*
 * Stand-in for the Valleza server SDK (valleza.jar), which cannot be had here. Only what Keytool
 * and AdminWizard call is written; see the README.
 */
package fi.valleza.user;

/**
 * Hands out the manager that sends a key to the Valleza server.
 */
public class VallezaManagerFactory {

    public static VallezaManager getVallezaManager() {
        return new VallezaManager();
    }
}
