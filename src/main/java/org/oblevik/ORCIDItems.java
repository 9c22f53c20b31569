/*
 * Defines ORCID record items that are read from a UTLF document, one nested class per section
 * kind, each extending Item with its own element name. Each class has a static idHandler that ties
 * a name, a section key, "public" and its two-argument constructor together for ORCID. The Item
 * superclass finds the section's element and sets root. PersonalDetails then walks root with one
 * tree of XML retrievers, which fills its name, date, biography and other-name fields.
 */
package org.oblevik;

import java.io.PrintWriter;
import java.io.Serializable;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.common.XMLUtility;
import jp.ac.tokushima_u.db.logistics.ORCID;
import jp.ac.tokushima_u.db.logistics.orcid.Item;
import jp.ac.tokushima_u.db.utlf.UTLF;

public class ORCIDItems {
  public static class Biography extends Item implements Serializable {
  /** ID ハンドラ */
    public static final ORCID.ItemIdHandler<Biography> idHandler = new ORCID.ItemIdHandler<>(
      "Biography",
      "biography",
      "public",
      Biography::new
    );
    /**
     * Passes the checked logger up to Item with the section's qualified element name; a root of
     * null means that element was not available.
     */
    public Biography(UTLF u, PrintWriter log) {
      super(u,"personal-details:biography",log = validateLogger(log));
      if (root==null) return;
    }
    /**
     * Same as the two-argument constructor, with a null logger passed to validateLogger.
     */
    public Biography(UTLF u) { this(u,null); }
  }
  public static class ExternalIdentifiers extends Item implements Serializable {
  /** ID ハンドラ */
    public static final ORCID.ItemIdHandler<ExternalIdentifiers> idHandler = new ORCID.ItemIdHandler<>(
      "ExternalIdentifiers",
      "external-identifiers",
      "public",
      ExternalIdentifiers::new
    );
    /**
     * Reads the "external-identifier:external-identifiers" element into root in the same way as
     * Biography.
     */
    public ExternalIdentifiers(UTLF u, PrintWriter log) {
      super(u,"external-identifier:external-identifiers",log = validateLogger(log));
      if (root==null) return;
    }
    public ExternalIdentifiers(UTLF u) { this(u,null); }
  }
  public static class PersonalDetails extends Item implements Serializable {
  /** ID ハンドラ */
    public static final ORCID.ItemIdHandler<PersonalDetails> idHandler = new ORCID.ItemIdHandler<>(
      "PersonalDetails",
      "personal-details",
      "public",
      PersonalDetails::new
    );
    /**
     * These three name parts are filled by the nested "personal-details:name" retriever in the
     * constructor.
     */
    private ORCID_Text givenNames = new ORCID_Text();
    private ORCID_Text familyName = new ORCID_Text();
    private ORCID_Text creditName = new ORCID_Text();
    /**
     * Builds "family given", adding the space only when a family name was appended first; for
     * example "Tanaka" and "Taro" give "Tanaka Taro", and a lone given name has no leading space.
     * The credit name is not used.
     */
    public String getFullName() {
      StringBuilder sb = new StringBuilder();
      if (familyName.hasValidText()) sb.append(familyName.getText());
      if (TextUtility.textIsValid(sb)) sb.append(" ");
      if (givenNames.hasValidText()) sb.append(givenNames.getText());
      // textToOneLine makes the result a single line of text.
      return TextUtility.textToOneLine(sb);
    }
    public ORCID_ISO8601 lastModified = new ORCID_ISO8601();
    public ORCID_Biography biography = new ORCID_Biography();
    /**
     * Builds one ORCID_OtherName for each "other-name:other-name" element that the retriever
     * matches.
     */
    public XMLUtility.XMLListRetriever<ORCID_OtherName,XMLUtility.XMLRetrCtxt> l_otherNames = new XMLUtility.XMLListRetriever<>(ORCID_OtherName::new);
    public PersonalDetails(UTLF u, PrintWriter log) {
      super(u,"personal-details:personal-details",log = validateLogger(log));
      // Stops before any field is read, so every field keeps the empty object it started with.
      if (root==null) return;
      // The context carries root and the logger to every nested retriever.
      XMLUtility.XMLRetrCtxt ctx = new XMLUtility.XMLRetrCtxt(root,log);
      // Each root attribute is registered with a null target, so it is matched but not stored. The
      // nested retrievers handle the name block, which skips the path and visibility attributes
      // and the two date elements, and the other-names block, which collects its entries into
      // l_otherNames.
      new XMLUtility.XMLUniversalRetriever<>()
        .addAttributeRetriever("path" ,null)
        .addAttributeRetriever("xmlns:activities" ,null)
        .addAttributeRetriever("xmlns:address" ,null)
        .addAttributeRetriever("xmlns:bulk" ,null)
        .addAttributeRetriever("xmlns:common" ,null)
        .addAttributeRetriever("xmlns:deprecated" ,null)
        .addAttributeRetriever("xmlns:distinction" ,null)
        .addAttributeRetriever("xmlns:education" ,null)
        .addAttributeRetriever("xmlns:email" ,null)
        .addAttributeRetriever("xmlns:employment" ,null)
        .addAttributeRetriever("xmlns:error" ,null)
        .addAttributeRetriever("xmlns:external-identifier" ,null)
        .addAttributeRetriever("xmlns:funding" ,null)
        .addAttributeRetriever("xmlns:history" ,null)
        .addAttributeRetriever("xmlns:internal" ,null)
        .addAttributeRetriever("xmlns:invited-position" ,null)
        .addAttributeRetriever("xmlns:keyword" ,null)
        .addAttributeRetriever("xmlns:membership" ,null)
        .addAttributeRetriever("xmlns:other-name" ,null)
        .addAttributeRetriever("xmlns:peer-review" ,null)
        .addAttributeRetriever("xmlns:person" ,null)
        .addAttributeRetriever("xmlns:personal-details" ,null)
        .addAttributeRetriever("xmlns:preferences" ,null)
        .addAttributeRetriever("xmlns:qualification" ,null)
        .addAttributeRetriever("xmlns:record" ,null)
        .addAttributeRetriever("xmlns:research-resource" ,null)
        .addAttributeRetriever("xmlns:researcher-url" ,null)
        .addAttributeRetriever("xmlns:service" ,null)
        .addAttributeRetriever("xmlns:work" ,null)
        .addNodeRetriever("personal-details:name",(new XMLUtility.XMLUniversalRetriever<>())
          .addIgnoreAttributes("path","visibility")
          .addNodeRetriever("personal-details:given-names" ,givenNames)
          .addNodeRetriever("personal-details:family-name" ,familyName)
          .addNodeRetriever("personal-details:credit-name" ,creditName)
          .addIgnoreNodes("common:created-date","common:last-modified-date")
        )
        .addNodeRetriever("common:last-modified-date" ,lastModified)
        .addNodeRetriever("personal-details:biography",biography)
        .addNodeRetriever("other-name:other-names",(new XMLUtility.XMLUniversalRetriever<>())
          .addAttributeRetriever("path",null)
          .addNodeRetriever("common:last-modified-date",null)
          .addNodeRetriever("other-name:other-name",l_otherNames)
        )
        .retrieve(root,ctx)
      ;
    }
  }
}
