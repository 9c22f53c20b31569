// Working replacement for the maker's library: one value of a tuple column (texts in English,
// Japanese and its reading, and/or a reference to another tuple by EID).
package jp.ac.tokushima_u.edb;

import java.util.Objects;

public class EdbDatum {
  EdbTC parent;
  EdbEID eid = EdbEID.NULL;
  String english, japanese, pronounce;
  boolean mapped;

  public EdbDatum(EdbTC parent, String english, String japanese, String pronounce) {
    this.parent = parent; this.english = english; this.japanese = japanese; this.pronounce = pronounce;
  }

  /** A datum referring to another tuple (e.g. an author to a person); texts may be null. */
  public EdbDatum(EdbTC parent, EdbEID eid, String english, String japanese, String pronounce) {
    this(parent, english, japanese, pronounce);
    this.eid = eid == null ? EdbEID.NULL : eid;
  }

  static boolean usable(String s) { return s != null && !s.trim().isEmpty(); }

  public String getEnglish() { return english; }
  public String getJapanese() { return japanese; }
  public String getPronounce() { return pronounce; }
  public String getUsableEnglish() { return usable(english) ? english.trim() : null; }
  public String getUsableJapanese() { return usable(japanese) ? japanese.trim() : null; }
  public String getUsablePronounce() { return usable(pronounce) ? pronounce.trim() : null; }
  public boolean EnglishIsUsable() { return usable(english); }
  public boolean JapaneseIsUsable() { return usable(japanese); }
  public boolean PronounceIsUsable() { return usable(pronounce); }

  /** True when the datum's text is mapped from (shown as) the referenced tuple's caption. */
  public boolean isMapped() { return mapped; }
  public boolean eidIsValid() { return eid.isValid(); }
  public EdbEID eid() { return eid; }

  public void set(EdbEID eid, String english, String japanese, String pronounce) {
    this.eid = eid == null ? EdbEID.NULL : eid; this.english = english; this.japanese = japanese; this.pronounce = pronounce;
  }

  /**
   * The caption: the English text, else the Japanese one; a datum without text that refers to a
   * tuple takes that tuple's caption. The mode (10 in the callers) is not used by this stand-in.
   */
  public EdbCaption getCaption(int mode) {
    if (usable(english)) return new EdbCaption(english.trim());
    if (usable(japanese)) return new EdbCaption(japanese.trim());
    EDB edb = parent != null && parent.owner != null ? parent.owner.edb() : EDB.current;
    if (eid.isValid() && edb != null) {
      EdbTuple t = edb.getTuple(eid);
      if (t != null) return t.getCaption(mode);
    }
    return new EdbCaption("");
  }

  EdbDatum copy(EdbTC p) {
    EdbDatum d = new EdbDatum(p, eid, english, japanese, pronounce);
    d.mapped = mapped;
    return d;
  }

  boolean sameAs(EdbDatum o) {
    return eid.equals(o.eid) && mapped == o.mapped && Objects.equals(english, o.english)
        && Objects.equals(japanese, o.japanese) && Objects.equals(pronounce, o.pronounce);
  }

  @Override public String toString() { return getCaption(10).getMain(); }
}
