/*
 * Pairs a request id with an array of pseudonyms; equality, hashing and the text form depend on
 * the id alone.
 */
package de.norraren.ikr.diana.core.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class DeidentifierRequest {

  private String reqestId;
  private String[] pseudonyme;


  public DeidentifierRequest() {
  }


  public DeidentifierRequest(String id, String[] pseudonyme) {
    this.reqestId = id;
    this.pseudonyme = pseudonyme;
  }


  public String getReqestId() {
    return reqestId;
  }


  /**
   * Arrays.asList gives a fixed-size list backed by the stored array; the no-argument constructor
   * leaves that array null.
   */
  public List<String> getPseudonyme() {
    return Arrays.asList(pseudonyme);
  }


  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    // Requires exactly the same class, so an instance of a subclass never equals one of this
    // class.
    if (!obj.getClass().equals(getClass())){
      return false;
    }
    DeidentifierRequest that = (DeidentifierRequest) obj;
    return Objects.equals(this.reqestId, that.reqestId);
  }


  @Override
  public int hashCode() {
    // Uses only the id, to match equals; a null id hashes to 17 * 3 = 51.
    int hash = 3;
    hash = 17 * hash + (this.reqestId != null ? this.reqestId.hashCode() : 0);
    return hash;
  }


  @Override
  public String toString() {
    return (reqestId != null ? reqestId : "Unknown");
  }


}
