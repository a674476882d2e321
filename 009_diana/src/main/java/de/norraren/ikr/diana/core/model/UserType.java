package de.norraren.ikr.diana.core.model;

/**
 * Types of MammoControl users. The server sends the names in any case (e.g. "uid"), so the
 * constant names are the upper-cased server names.
 */
public enum UserType {
  UID,
  SID,
  UTSE,
  LOCAL
}
