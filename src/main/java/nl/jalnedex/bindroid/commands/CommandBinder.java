/*
 * Binds a command to a view so that every click on the view invokes the command.
 */
package nl.jalnedex.bindroid.commands;

import android.view.View;

public class CommandBinder {
    static public void bind(final View view, final Command command) {
        // Replaces any click listener already set on this view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                command.InvokeCommand(v);
            }
        });
    }
}
