package de.norraren.ikr.diana.core.config;

import java.util.EventListener;

/**
 * Listener for {@link ProgramDirectoryEvent}.
 *
 */
public interface ProgramDirectoryListener extends EventListener {

	/**
	 * Called when the program directory has changed.
	 * @param e the event describing the old and new program directory
	 */
	void programDirectoryChanged(ProgramDirectoryEvent e);

}
