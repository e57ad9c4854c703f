/*
 * Resolves the annotation types and features of the shipped type system by name in a given CAS,
 * and adds two helpers for moving between annotations. Each type getter joins the TYPES prefix
 * with a base name and asks the stored type system again on every call, with nothing cached. Each
 * feature getter goes through its type getter, so the CAS must come from that type system or the
 * lookups fail.
 */
package de.daltalia.mk.kallimachos.tcf.util;

import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.fit.util.CasUtil;

/**
 * Looks up, in a CAS's type system, the types and features of the shipped descriptor
 * de/daltalia/mk/kallimachos/types/TypeSystem.xml.
 */
public class Util_impl {

	/**
	 * Package prefix of every type name, so a base name like Sentence becomes
	 * de.daltalia.mk.kallimachos.types.Sentence.
	 */
	private static final String TYPES = "de.daltalia.mk.kallimachos.types.";

	private final TypeSystem ts;

	public Util_impl(CAS cas) {
		ts = cas.getTypeSystem();
	}

	/**
	 * Returns the annotations of the given type lying between a's begin and end, as uimaFIT's
	 * CasUtil.selectCovered selects them.
	 */
	public List<AnnotationFS> getCovered(AnnotationFS a, Type type) {
		return CasUtil.selectCovered(type, a);
	}

	// The dependency annotation that governs dep, null for the root.
	public AnnotationFS getFather(AnnotationFS dep) {
		return (AnnotationFS) dep.getFeatureValue(getDependencyType().getFeatureByBaseName("governor"));
	}

	public Type getSentenceType() {
		return ts.getType(TYPES + "Sentence");
	}

	public Type getPOSType() {
		return ts.getType(TYPES + "POS");
	}

	public Type getMorphType() {
		return ts.getType(TYPES + "Morphology");
	}

	public Type getDependencyType() {
		return ts.getType(TYPES + "Dependency");
	}

	public Type getNamedEntityType() {
		return ts.getType(TYPES + "NamedEntity");
	}

	public Type getRelationType() {
		return ts.getType(TYPES + "Relation");
	}

	/**
	 * These four base names are lowercase and must match the descriptor's names exactly, since
	 * type lookup is case-sensitive.
	 */
	public Type getParagraphType() {
		return ts.getType(TYPES + "paragraph");
	}

	public Type getChapterType() {
		return ts.getType(TYPES + "chapter");
	}

	public Type getSceneType() {
		return ts.getType(TYPES + "scene");
	}

	public Type getDirectSpeechType() {
		return ts.getType(TYPES + "directSpeech");
	}

	/**
	 * Lemma and tag are read as features of the POS type itself rather than of a type of their
	 * own.
	 */
	public Feature getLemmaFeature() {
		return getPOSType().getFeatureByBaseName("lemma");
	}

	public Feature getPOSTagFeature() {
		return getPOSType().getFeatureByBaseName("posTag");
	}

	/**
	 * Each morphology getter reads a feature with a different base name, for example
	 * getMorphNumerus resolves number and getMorphKasus resolves case.
	 */
	public Feature getMorphGender() {
		return getMorphType().getFeatureByBaseName("gender");
	}

	public Feature getMorphNumerus() {
		return getMorphType().getFeatureByBaseName("number");
	}

	public Feature getMorphKasus() {
		return getMorphType().getFeatureByBaseName("case");
	}

	public Feature getMorphKomparation() {
		return getMorphType().getFeatureByBaseName("degree");
	}

	public Feature getMorphPerson() {
		return getMorphType().getFeatureByBaseName("person");
	}

	public Feature depRelFeature() {
		return getDependencyType().getFeatureByBaseName("depRel");
	}

	public Feature getNeFeatureType() {
		return getNamedEntityType().getFeatureByBaseName("neType");
	}

	public Feature getNEFeatureCoreRange() {
		return getNamedEntityType().getFeatureByBaseName("coreRange");
	}

	public Feature getNEId() {
		return getNamedEntityType().getFeatureByBaseName("id");
	}

	public Feature getRelationAgensFeature() {
		return getRelationType().getFeatureByBaseName("agens");
	}

	public Feature getRelationAgens2Feature() {
		return getRelationType().getFeatureByBaseName("agens2");
	}

	public Feature getRelationTypeFeature() {
		return getRelationType().getFeatureByBaseName("relationType");
	}
}
