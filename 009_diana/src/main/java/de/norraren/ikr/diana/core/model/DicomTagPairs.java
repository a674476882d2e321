/*
 * Turns dcm4che Attributes into a tree of DicomTagPair rows, which makeTreeItem mirrors into
 * JavaFX TreeItems. The factory methods call compare for each dataset or dataset pair. compare
 * gathers the union of tags and hands each tag to compareTag, which recurses into sequence items
 * through compare again. A row's status is first set from its own tag. It is raised to MODIFY
 * afterwards when any child row differs, so a change deep inside a sequence shows on every
 * ancestor. With diff false every row stays EQUALS and column B stays empty.
 */
package de.norraren.ikr.diana.core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.VR;

/**
 * The DICOM tags of one dataset, or of two datasets side by side (A and B), as a tree for the
 * DICOM header view. Sequences become child rows with one row per item. In the two-dataset case
 * each row tells whether the tag is equal in both, only in A (DELETE), only in B (INSERT) or
 * differs (MODIFY).
 */
public class DicomTagPairs {

  public enum DiffStatus {
    EQUALS,
    DELETE,
    MODIFY,
    INSERT
  }

  /**
   * One row: a tag with its values in A and B.
   */
  public static class DicomTagPair {

    private final ReadOnlyStringWrapper displayTag;
    private final ReadOnlyStringWrapper displayName;
    private final ReadOnlyStringWrapper valueA;
    private final ReadOnlyStringWrapper valueB;
    /**
     * Not final because compare and compareTag raise it to MODIFY, or set INSERT or DELETE on
     * sequence items, after the row is built.
     */
    private DiffStatus diffStatus;
    /**
     * makeTreeItem copies this list at call time, so the row tree must be complete before it is
     * called.
     */
    private final List<DicomTagPair> children = new ArrayList<>();


    private DicomTagPair(String displayTag, String displayName, String valueA, String valueB, DiffStatus diffStatus) {
      this.displayTag = new ReadOnlyStringWrapper(displayTag);
      this.displayName = new ReadOnlyStringWrapper(displayName);
      this.valueA = new ReadOnlyStringWrapper(valueA);
      this.valueB = new ReadOnlyStringWrapper(valueB);
      this.diffStatus = diffStatus;
    }


    public ObservableValue<String> displayTagProperty() {
      return displayTag.getReadOnlyProperty();
    }


    public ObservableValue<String> displayNameProperty() {
      return displayName.getReadOnlyProperty();
    }


    public ObservableValue<String> valueAProperty() {
      return valueA.getReadOnlyProperty();
    }


    public ObservableValue<String> valueBProperty() {
      return valueB.getReadOnlyProperty();
    }


    public DiffStatus getDiffStatus() {
      return diffStatus;
    }


    private TreeItem<DicomTagPair> makeTreeItem() {
      TreeItem<DicomTagPair> item = new TreeItem<>(this);
      for (DicomTagPair child : children) {
        item.getChildren().add(child.makeTreeItem());
      }
      return item;
    }
  }

  private static final ElementDictionary DICT = ElementDictionary.getStandardElementDictionary();

  private final DicomTagPair root;


  private DicomTagPairs(DicomTagPair root) {
    this.root = root;
  }


  /**
   * One entry per dataset.
   */
  public static List<DicomTagPairs> createFromAttributes(List<Attributes> attributesList) {
    List<DicomTagPairs> result = new ArrayList<>();
    for (Attributes attrs : attributesList) {
      // diff false makes status return EQUALS for every tag, so single-dataset trees carry no
      // highlighting.
      result.add(new DicomTagPairs(compare(attrs, null, false)));
    }
    return result;
  }


  /**
   * One entry per dataset index; a dataset missing on one side counts as empty.
   */
  public static List<DicomTagPairs> createFromAttributes(List<Attributes> attributesA, List<Attributes> attributesB) {
    List<DicomTagPairs> result = new ArrayList<>();
    int count = Math.max(attributesA.size(), attributesB.size());
    for (int i = 0; i < count; i++) {
      // A null side has no tags, so compare marks every tag of the other side INSERT or DELETE.
      // For example, with 2 datasets in A and 3 in B, the third entry is all INSERT.
      Attributes a = i < attributesA.size() ? attributesA.get(i) : null;
      Attributes b = i < attributesB.size() ? attributesB.get(i) : null;
      result.add(new DicomTagPairs(compare(a, b, true)));
    }
    return result;
  }


  public TreeItem<DicomTagPair> makeTreeItem() {
    TreeItem<DicomTagPair> item = root.makeTreeItem();
    // Only the top row is expanded here; nested sequence and item rows start collapsed.
    item.setExpanded(true);
    return item;
  }


  /**
   * Builds a row without values whose children are the tags of a and b.
   */
  private static DicomTagPair compare(Attributes a, Attributes b, boolean diff) {
    DicomTagPair node = new DicomTagPair("", "", "", "", DiffStatus.EQUALS);
    // Unsigned order keeps tags of groups 8000 and above, which are negative as int, after the
    // lower groups, matching DICOM tag order.
    TreeSet<Integer> tags = new TreeSet<>((x, y) -> Integer.compareUnsigned(x, y));
    if (a != null) {
      for (int tag : a.tags()) {
        tags.add(tag);
      }
    }
    if (b != null) {
      for (int tag : b.tags()) {
        tags.add(tag);
      }
    }
    for (int tag : tags) {
      DicomTagPair child = compareTag(tag, a, b, diff);
      node.children.add(child);
      if (child.diffStatus != DiffStatus.EQUALS) {
        node.diffStatus = DiffStatus.MODIFY;
      }
    }
    return node;
  }


  private static DicomTagPair compareTag(int tag, Attributes a, Attributes b, boolean diff) {
    boolean inA = a != null && a.contains(tag);
    boolean inB = b != null && b.contains(tag);
    // Splits the 32-bit tag into group and element, e.g. 0x00100010 becomes (0010,0010).
    String displayTag = String.format("(%04X,%04X)", tag >>> 16, tag & 0xFFFF);
    String name = DICT.keywordOf(tag);
    // The tag comes from the union built in compare, so when A lacks it, b is non-null and holds
    // it.
    VR vr = inA ? a.getVR(tag) : b.getVR(tag);

    if (vr == VR.SQ) {
      Sequence seqA = inA ? a.getSequence(tag) : null;
      Sequence seqB = inB ? b.getSequence(tag) : null;
      int sizeA = seqA != null ? seqA.size() : 0;
      int sizeB = seqB != null ? seqB.size() : 0;
      DicomTagPair node = new DicomTagPair(displayTag, name,
          inA ? sizeA + " Item(s)" : "", inB ? sizeB + " Item(s)" : "", status(inA, inB, diff, true));
      for (int i = 0; i < Math.max(sizeA, sizeB); i++) {
        Attributes itemA = i < sizeA ? seqA.get(i) : null;
        Attributes itemB = i < sizeB ? seqB.get(i) : null;
        DicomTagPair item = compare(itemA, itemB, diff);
        item.displayName.set("Item " + (i + 1));
        // compare alone would give a one-sided item MODIFY, or EQUALS if the item is empty, so the
        // whole-item status is set here.
        if (diff && (itemA == null || itemB == null)) {
          item.diffStatus = itemA == null ? DiffStatus.INSERT : DiffStatus.DELETE;
        }
        if (item.diffStatus != DiffStatus.EQUALS && node.diffStatus == DiffStatus.EQUALS) {
          node.diffStatus = DiffStatus.MODIFY;
        }
        node.children.add(item);
      }
      return node;
    }

    String valueA = inA ? value(a, tag) : "";
    String valueB = inB ? value(b, tag) : "";
    return new DicomTagPair(displayTag, name, valueA, valueB, status(inA, inB, diff, valueA.equals(valueB)));
  }


  private static DiffStatus status(boolean inA, boolean inB, boolean diff, boolean equalValues) {
    // For example, a tag only in A gives DELETE with diff, and a tag in both with different joined
    // strings gives MODIFY.
    if (!diff || (inA && inB && equalValues)) {
      return DiffStatus.EQUALS;
    }
    if (inA && inB) {
      return DiffStatus.MODIFY;
    }
    return inA ? DiffStatus.DELETE : DiffStatus.INSERT;
  }


  private static String value(Attributes attrs, int tag) {
    String[] values = attrs.getStrings(tag);
    // Joins multiple values with the DICOM value separator, e.g. {"1","2"} gives 1\2; a tag with
    // no strings shows as empty.
    return values != null ? String.join("\\", values) : "";
  }
}
