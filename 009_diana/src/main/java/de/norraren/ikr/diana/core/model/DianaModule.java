/*
 * Names the five modules of the program, one constant each.
 */
package de.norraren.ikr.diana.core.model;

public enum DianaModule {

  Analyzer,

  Viewer,

  Deidentifier,

  Randomizer,

  Web

}
