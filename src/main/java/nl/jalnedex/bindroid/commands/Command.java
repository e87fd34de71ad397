package nl.jalnedex.bindroid.commands;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {

    private final List<CommandListener> mListeners = new ArrayList<CommandListener>();

    /**
     * Voert de actie uit. Geeft true terug als de actie klaar is, zodat de listeners direct
     * aangeroepen worden; een asynchrone actie geeft false en roept later invokeListeners() aan.
     */
    public abstract boolean Invoke(View v, Object... args);

    public void InvokeCommand(View v) {
        for (CommandListener listener : new ArrayList<CommandListener>(mListeners)) {
            if (!listener.onBeforeInvoke()) {
                return;
            }
        }
        if (Invoke(v)) {
            invokeListeners();
        }
    }

    public void invokeListeners() {
        for (CommandListener listener : new ArrayList<CommandListener>(mListeners)) {
            listener.onAfterInvoke();
        }
    }

    public void addCommandListener(CommandListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeCommandListener(CommandListener listener) {
        mListeners.remove(listener);
    }
}
