package de.norraren.ikr.diana.core.config;

import java.io.File;
import java.util.EventObject;

/**
 * Event object indicating that the DIANA program directory has changed.
 *
 */
public class ProgramDirectoryEvent extends EventObject {

	private final File oldProgramDirectory;
	private final File newProgramDirectory;

	public ProgramDirectoryEvent(DIANAConfig source, File oldProgramDirectory, File newProgramDirectory) {
		// The DIANAConfig whose program directory changed becomes the event source. EventObject
		// rejects a null source with an IllegalArgumentException.
		super(source);
		this.oldProgramDirectory = oldProgramDirectory;
		this.newProgramDirectory = newProgramDirectory;
	}

	/**
	 * Returns the previously set program directory.
	 *
	 * @return the previously set program directory
	 */
	public File getOldProgramDirectory() {
		return oldProgramDirectory;
	}

	/**
	 * Returns the newly set program directory.
	 *
	 * @return the newly set program directory
	 */
	public File getNewProgramDirectory() {
		return newProgramDirectory;
	}

}
