/*
 * Converts a UIMA CAS into a WebLicht TCF text corpus in the given language. convertXMI writes the
 * document text, then builds tokens, sentences, lemmas, POS tags and morphology from the POS
 * annotations inside sentences, and records each POS annotation's new token in a map. Every later
 * step (text structure spans, named entities, references, relations, dependency parses) looks up
 * covered POS annotations in that map to reach TCF tokens, so the token step must run first. All
 * type and feature handles come from one Util_impl built on the same CAS.
 */
package de.daltalia.mk.kallimachos.tcf.writer;

import de.daltalia.mk.kallimachos.tcf.util.Util_impl;

import eu.clarin.weblicht.wlfxb.tc.api.Dependency;
import eu.clarin.weblicht.wlfxb.tc.api.DependencyParsingLayer;
import eu.clarin.weblicht.wlfxb.tc.api.Feature;
import eu.clarin.weblicht.wlfxb.tc.api.LemmasLayer;
import eu.clarin.weblicht.wlfxb.tc.api.MorphologyLayer;
import eu.clarin.weblicht.wlfxb.tc.api.NamedEntitiesLayer;
import eu.clarin.weblicht.wlfxb.tc.api.PosTagsLayer;
import eu.clarin.weblicht.wlfxb.tc.api.Reference;
import eu.clarin.weblicht.wlfxb.tc.api.ReferencesLayer;
import eu.clarin.weblicht.wlfxb.tc.api.SentencesLayer;
import eu.clarin.weblicht.wlfxb.tc.api.TextCorpus;
import eu.clarin.weblicht.wlfxb.tc.api.TextStructureLayer;
import eu.clarin.weblicht.wlfxb.tc.api.Token;
import eu.clarin.weblicht.wlfxb.tc.api.TokensLayer;
import eu.clarin.weblicht.wlfxb.tc.xb.TextCorpusStored;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.fit.util.CasUtil;

public class XMIToTCFWriter {

	public TextCorpusStored convertXMI(CAS cas, String language) {
		
		Util_impl util = new Util_impl(cas);

		TextCorpusStored tc = new TextCorpusStored(language);

		tc.createTextLayer().addText(cas.getDocumentText());

		// Must come before every later layer, since those layers reach TCF tokens only through
		// this map.
		Map<AnnotationFS, Token> tokMapping = addTokensSpecificAndSentences(cas, tc, util);

		addTextStructureLayer(cas, tc, util, tokMapping);

		addNEs(cas, tc, util, tokMapping);

		// Runs before addRelations, so addRelations finds this references layer and adds its
		// relations to it instead of creating another.
		addReferences(cas, tc, util, tokMapping);

		addRelations(cas, tc, util, tokMapping);

		addParsingInfo(cas, tc, util, tokMapping);

		return tc;
	}

	private void addRelations(CAS cas, TextCorpusStored tc, Util_impl util, Map<AnnotationFS, Token> tokMapping) {

		// A new layer is created only if none exists; when called after addReferences, as
		// convertXMI does, the existing layer is used.
		ReferencesLayer referencesLayer = tc.getReferencesLayer() == null ? tc.createReferencesLayer("DROC", "DROC", null) : tc.getReferencesLayer();

		for(AnnotationFS rel : cas.getAnnotationIndex(util.getRelationType())) {

			AnnotationFS agens = (AnnotationFS) rel.getFeatureValue(util.getRelationAgensFeature());
			AnnotationFS agens2 = (AnnotationFS) rel.getFeatureValue(util.getRelationAgens2Feature());
			String relType = rel.getFeatureValueAsString(util.getRelationTypeFeature());

			// A relation that lacks either side is skipped.
			if(agens != null && agens2 != null) {
				List<Token> tokAgens = findTokens(tokMapping, agens, cas, util);
				List<Token> tokAgens2 = findTokens(tokMapping, agens2, cas, util);

				
				Reference refAgens = referencesLayer.createReference(tokAgens);
				Reference refAgens2 = referencesLayer.createReference(tokAgens2);
				// A missing relation type is written as an empty string; each relation gets new
				// references for both sides, each handed on as a referent of its own so that it is written.
				referencesLayer.addReferent(List.of(refAgens));
				referencesLayer.addReferent(List.of(refAgens2));
				referencesLayer.addRelation(refAgens, relType == null ? "" : relType, refAgens2);
			}
		}
	}

	/**
	 * Collects the mapped token for each POS annotation that util.getCovered returns for the
	 * annotation, in the returned order.
	 */
	private List<Token> findTokens(Map<AnnotationFS, Token> tokMapping, AnnotationFS anno, CAS cas, Util_impl util) {

		List<Token> toks = new ArrayList<>();
		for(AnnotationFS pos : util.getCovered(anno, util.getPOSType())) {
			toks.add(tokMapping.get(pos));
		}
		return toks;
	}

	private void addParsingInfo(CAS cas, TextCorpusStored tc, Util_impl util, Map<AnnotationFS, Token> tokMapping) {

		DependencyParsingLayer depLayer = tc.createDependencyParsingLayer("NEGRA", false, true);

		for(AnnotationFS sent : cas.getAnnotationIndex(util.getSentenceType())) {
			List<Dependency> depSent = new ArrayList<>();
			for(AnnotationFS pos : util.getCovered(sent, util.getPOSType())) {
				// Takes the first dependency annotation covered by the POS annotation; every POS
				// annotation in a sentence needs one, or get(0) throws.
				AnnotationFS dep = util.getCovered(pos, util.getDependencyType()).get(0);
				AnnotationFS father = util.getFather(dep);
				// A dependency with a father gets its relation label and the father's first
				// covered POS token as governor; one without a father becomes a ROOT dependency
				// with no governor.
				if(father != null) {
					AnnotationFS fatherPOS = util.getCovered(father, util.getPOSType()).get(0);
					depSent.add(depLayer.createDependency(dep.getFeatureValueAsString(util.depRelFeature()), tokMapping.get(pos), tokMapping.get(fatherPOS)));
				} else {
					depSent.add(depLayer.createDependency("ROOT", tokMapping.get(pos)));
				}
			}
			// One parse per sentence, holding one dependency for each token in token order.
			depLayer.addParse(depSent);
		}
	}

	private void addNEs(CAS cas, TextCorpusStored tc, Util_impl util, Map<AnnotationFS, Token> tokMapping) {

		NamedEntitiesLayer neLayer = tc.createNamedEntitiesLayer("DROC");

		for(AnnotationFS ne : cas.getAnnotationIndex(util.getNamedEntityType())) {
			String neType = ne.getFeatureValueAsString(util.getNeFeatureType());
			// Only entities whose type starts with co, in any letter case, are written, and each
			// is labelled PER whatever its type.
			if(neType.toLowerCase().startsWith("co")) {
				// core range is given as "begin:end"
				String coreRange = ne.getFeatureValueAsString(util.getNEFeatureCoreRange());
				if(coreRange == null)
					continue;
				// The range needs an integer on each side of a colon, or parsing throws; only the
				// first two colon-separated parts are read.
				int beg = Integer.parseInt(coreRange.split(":")[0]);
				int end = Integer.parseInt(coreRange.split(":")[1]);

				List<Token> covTokens = new ArrayList<Token>();
				for(AnnotationFS a : CasUtil.selectCovered(util.getPOSType(), ne)) {
					// Example: with range 10:15, tokens at 10-14 and 11-15 are kept, while a token
					// at 14-18 is dropped.
					if(a.getBegin() >= beg && a.getEnd() <= end) {
						covTokens.add(tokMapping.get(a));
					}
				}
				// An entity whose core range covers no token adds nothing.
				if(!covTokens.isEmpty())
					neLayer.addEntity("PER", covTokens);
			}
		}
	}


	private void addReferences(CAS cas, TextCorpusStored tc, Util_impl util, Map<AnnotationFS, Token> tokMapping) {

		ReferencesLayer refLayer = tc.createReferencesLayer("DROC", "DROC", null);

		// Groups named entities by their ID feature so that each group becomes one referent.
		Map<String, List<AnnotationFS>> idToAnnoMap = new HashMap<String, List<AnnotationFS>>();

		for(AnnotationFS a : cas.getAnnotationIndex(util.getNamedEntityType())) {
			String id = a.getFeatureValueAsString(util.getNEId());
			if(idToAnnoMap.containsKey(id)) {
				idToAnnoMap.get(id).add(a);
			} else {
				List<AnnotationFS> list = new ArrayList<AnnotationFS>();
				list.add(a);
				idToAnnoMap.put(id, list);
			}
		}

		// HashMap iteration order, so referents are added in no fixed order.
		for(Map.Entry<String, List<AnnotationFS>> entry : idToAnnoMap.entrySet()) {

			List<Reference> references = new ArrayList<>();
			String bestName = "";
			for(AnnotationFS a : entry.getValue()) {

				List<Token> covTokens = CasUtil.selectCovered(util.getPOSType(), a).stream().map(b -> tokMapping.get(b)).collect(Collectors.toList());

				// The entity type becomes the reference type, and the same covered tokens serve as
				// both the token list and the extent.
				Reference ref = refLayer.createReference(a.getFeatureValueAsString(util.getNeFeatureType()), covTokens, covTokens);
				references.add(ref);

				// The longest covered text among co-typed mentions names the referent; ties keep
				// the earlier mention, and a group with no such mention keeps the empty name.
				// Example: mentions Anna and Anna Karenina give Anna Karenina.
				if(a.getFeatureValueAsString(util.getNeFeatureType()).toLowerCase().startsWith("co") && a.getCoveredText().length() > bestName.length()) {
					bestName = a.getCoveredText();   
				}
			}
			refLayer.addReferent(references, bestName);
		}
	}


	private void addTextStructureLayer(CAS cas, TextCorpusStored tc, Util_impl util, Map<AnnotationFS, Token> tokMapping) {

		TextStructureLayer structLayer = tc.createTextStructureLayer();

		// Spans are added type by type in this order: paragraphs, chapters, scenes, then direct
		// speech.
		addStructAnnos(structLayer, util.getParagraphType(), cas, util, tokMapping);
		addStructAnnos(structLayer, util.getChapterType(), cas, util, tokMapping);
		addStructAnnos(structLayer, util.getSceneType(), cas, util, tokMapping);
		addStructAnnos(structLayer, util.getDirectSpeechType(), cas, util, tokMapping);		
	}


	/**
	 * Each annotation of the type becomes a span from its first to its last covered token,
	 * labelled with the type's short name; an annotation covering no token adds nothing.
	 */
	private void addStructAnnos(TextStructureLayer structLayer, Type type, CAS cas, Util_impl util, Map<AnnotationFS, Token> tokMapping) {
		for(AnnotationFS a : cas.getAnnotationIndex(type)) {
			List<AnnotationFS> covered = CasUtil.selectCovered(util.getPOSType(), a);
			if(covered.size() > 0) {
				Token first = tokMapping.get(covered.get(0));
				Token last = tokMapping.get(covered.get(covered.size()-1));
				structLayer.addSpan(first, last, type.getShortName());
			}
		}
	}


	/**
	 * Only POS annotations inside a sentence become tokens, so a POS annotation outside every
	 * sentence has no entry in the returned map.
	 */
	private Map<AnnotationFS, Token> addTokensSpecificAndSentences(CAS cas,
			TextCorpus tc, Util_impl util) {

		TokensLayer tokLayer = tc.createTokensLayer(true);

		SentencesLayer sentLayer = tc.createSentencesLayer(true);

		LemmasLayer lemmaLayer = tc.createLemmasLayer();

		PosTagsLayer posTagsLayer = tc.createPosTagsLayer("STTS");

		MorphologyLayer morphologyLayer = tc.createMorphologyLayer(false, true);

		// Ids count from 0 across the whole document and are not reset per sentence, so after a
		// three-token first sentence, the next sentence's first token gets id 3.
		int tokId = 0;
		Map<AnnotationFS, Token> tokMapping = new  HashMap<>();
		for(AnnotationFS sent : cas.getAnnotationIndex(util.getSentenceType())) {

			List<Token> tokInSent = new ArrayList<Token>();

			for(AnnotationFS tok : CasUtil.selectCovered(util.getPOSType(), sent)) {
				Token token = tokLayer.addToken(tok.getCoveredText(), tok.getBegin(), tok.getEnd(), String.valueOf(tokId));
				tokInSent.add(token);
				tokMapping.put(tok, token);

				lemmaLayer.addLemma(tok.getFeatureValueAsString(util.getLemmaFeature()), token);
				posTagsLayer.addTag(tok.getFeatureValueAsString(util.getPOSTagFeature()), token);

				tokId++;

				// Each token must cover a morphology annotation, or get(0) throws; only the first
				// one found is used.
				AnnotationFS morph = CasUtil.selectCovered(util.getMorphType(), tok).get(0);

				// Five features in a fixed order: gender, numerus, kasus, komparation, person.
				List<Feature> features = new ArrayList<Feature>();

				features.add(createFeature(util.getMorphGender(), morph, morphologyLayer));

				features.add(createFeature(util.getMorphNumerus(), morph, morphologyLayer));

				features.add(createFeature(util.getMorphKasus(), morph, morphologyLayer));

				features.add(createFeature(util.getMorphKomparation(), morph, morphologyLayer));

				features.add(createFeature(util.getMorphPerson(), morph, morphologyLayer));

				morphologyLayer.addAnalysis(token, features);
			}

			// The sentence is added after its tokens and keeps the sentence annotation's own
			// offsets.
			sentLayer.addSentence(tokInSent, sent.getBegin(), sent.getEnd());

		}
		return tokMapping;
	}

	private Feature createFeature(org.apache.uima.cas.Feature morphFeature,
			AnnotationFS morph, MorphologyLayer morphologyLayer) {
		// The feature name is the UIMA feature's short name, and the value is that feature's
		// string value on the morphology annotation.
		return morphologyLayer.createFeature(morphFeature.getShortName(), morph.getFeatureValueAsString(morphFeature));
	}



}
