/*
 * One migration step that Upgrader applies to bring a program directory up to getTargetVersion.
 */
package de.norraren.ikr.diana.core.upgrade;

import de.norraren.ikr.base.util.ProgramVersion;

import java.io.File;

public interface UpgraderModule {
    ProgramVersion getTargetVersion();
    void upgrade(final File programDirectory);
}
