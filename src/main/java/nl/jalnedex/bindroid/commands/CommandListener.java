package nl.jalnedex.bindroid.commands;

public abstract class CommandListener {
    /**
     * wordt vlak voor uitvoeren van de actie aangeroepen.
     * Als deze methode false teruggeeft, wordt de actie niet uitgevoerd.
     */
    public boolean onBeforeInvoke() {
        // By default the action runs; override and return false to stop it.
        return true;
    }

    /**
     * wordt vlak na uitvoeren van de actie aangeroepen.
     */
    public abstract void onAfterInvoke();
}
