/*
 * Tests XMIToTCFWriter.convertXMI on a hand-built CAS and the XMIToTCF example on a sample file.
 * setUp annotates a two-sentence text with eight tokens and their POS, morphology and dependency
 * annotations, text spans, named-entity mentions and relations. Each test converts it with
 * language de and checks one TCF layer. Tokens appear in expected strings by ID, which the
 * assertions expect to be their indices 0 to 7.
 */
package de.daltalia.mk.kallimachos.tcf.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.kallimachos.tcf.example.XMIToTCF;

import eu.clarin.weblicht.wlfxb.tc.api.Dependency;
import eu.clarin.weblicht.wlfxb.tc.api.DependencyParsingLayer;
import eu.clarin.weblicht.wlfxb.tc.api.NamedEntitiesLayer;
import eu.clarin.weblicht.wlfxb.tc.api.Reference;
import eu.clarin.weblicht.wlfxb.tc.api.ReferencesLayer;
import eu.clarin.weblicht.wlfxb.tc.api.TextStructureLayer;
import eu.clarin.weblicht.wlfxb.tc.api.Token;
import eu.clarin.weblicht.wlfxb.tc.xb.TextCorpusStored;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.fit.factory.CasFactory;
import org.junit.Before;
import org.junit.Test;

public class XMIToTCFWriterTest {

	private CAS cas;

	private TextCorpusStored tc;

	@Before
	public void setUp() throws Exception {
		cas = CasFactory.createCas("de.daltalia.mk.kallimachos.types.TypeSystem");
		cas.setDocumentText("Anna sah Max. Er lachte laut.");
		add("Sentence", 0, 13);
		add("Sentence", 14, 29);
		// Character offsets of the eight tokens, where each period starts at the previous word's
		// end, e.g. Max is 9 to 12 and its period 12 to 13.
		int[][] toks = {{0, 4}, {5, 8}, {9, 12}, {12, 13}, {14, 16}, {17, 23}, {24, 28}, {28, 29}};
		// The null relations and the head -1 entries mark the two roots, sah and lachte, which get
		// no governor.
		String[] rels = {"SB", null, "OA", "PUNC", "SB", null, "MO", "PUNC"};
		int[] heads = {1, -1, 1, 1, 5, -1, 5, 5};
		AnnotationFS[] deps = new AnnotationFS[toks.length];
		for(int i = 0; i < toks.length; i++) {
			String word = cas.getDocumentText().substring(toks[i][0], toks[i][1]);
			// The lemma is the lowercased surface text and the tag is T plus the token index, so
			// token 4 gets er and T4.
			add("POS", toks[i][0], toks[i][1], "lemma", word.toLowerCase(), "posTag", "T" + i);
			add("Morphology", toks[i][0], toks[i][1], "gender", "Fem", "case", "Nom");
			// The Dependency annotations share the token spans and are kept in deps so the second
			// loop can link governors by index.
			deps[i] = add("Dependency", toks[i][0], toks[i][1], "depRel", rels[i]);
		}
		for(int i = 0; i < toks.length; i++) {
			if(heads[i] >= 0)
				link(deps[i], "governor", deps[heads[i]]);
		}
		add("paragraph", 0, 29);
		// This paragraph spans only the space at offset 13 and covers no token, and the spans test
		// expects no span from it.
		add("paragraph", 13, 14);
		add("chapter", 0, 13);
		add("scene", 14, 29);
		add("directSpeech", 14, 23);
		// The mention covers tokens 0 and 1 (Anna sah), but its core range 0:4 covers only Anna,
		// so the entity test expects PER on token 0 alone.
		AnnotationFS anna = add("NamedEntity", 0, 8, "neType", "Core", "coreRange", "0:4", "id", "1");
		// Max starts at 9, outside its core range 10:12, so no entity is expected for it. It
		// shares id 2 with the Pron mention below, which groups them under one referent.
		AnnotationFS max = add("NamedEntity", 9, 12, "neType", "Core", "coreRange", "10:12", "id", "2");
		add("NamedEntity", 14, 23, "neType", "Pron", "coreRange", "14:16", "id", "2");
		add("NamedEntity", 24, 28, "neType", "CORE");
		AnnotationFS sees = add("Relation", 0, 12, "relationType", "sees");
		link(sees, "agens", anna);
		link(sees, "agens2", max);
		AnnotationFS untyped = add("Relation", 0, 12);
		link(untyped, "agens", max);
		link(untyped, "agens2", anna);
		// This relation sets only agens, and the count of seven referents expects it to add none.
		link(add("Relation", 0, 12, "relationType", "oneSided"), "agens", anna);
	}

	@Test
	public void convertsTokensSentencesLemmasTagsAndMorphology() {
		convert();
		assertEquals(8, tc.getTokensLayer().size());
		assertEquals("[4,5,6,7]", ids(tc.getSentencesLayer().getTokens(tc.getSentencesLayer().getSentence(1))));
		Token er = tc.getTokensLayer().getToken(4);
		assertEquals("Er er T4", er.getString() + " " + tc.getLemmasLayer().getLemma(er).getString() + " " + tc.getPosTagsLayer().getTag(er).getString());
		// All five morphology features are expected in this order, with null for the three that
		// setUp leaves unset.
		assertEquals("gender=Fem number=null case=Nom degree=null person=null", Arrays.stream(tc.getMorphologyLayer().getAnalysis(er).getFeatures()).map(f -> f.getName() + "=" + f.getValue()).collect(Collectors.joining(" ")));
	}

	@Test
	public void spansRunFromFirstToLastCoveredToken() {
		convert();
		TextStructureLayer layer = tc.getTextStructureLayer();
		List<String> spans = new ArrayList<>();
		for(int i = 0; i < layer.size(); i++)
			spans.add(layer.getSpan(i).getType() + ids(layer.getTokens(layer.getSpan(i))));
		assertEquals("[paragraph[0,1,2,3,4,5,6,7], chapter[0,1,2,3], scene[4,5,6,7], directSpeech[4,5]]", spans.toString());
	}

	@Test
	public void keepsCoreMentionsWithinTheirCoreRange() {
		convert();
		NamedEntitiesLayer layer = tc.getNamedEntitiesLayer();
		assertEquals(1, layer.size());
		assertEquals("PER[0]", layer.getEntity(0).getType() + ids(layer.getTokens(layer.getEntity(0))));
	}

	@Test
	public void groupsMentionsByIdUnderTheLongestCoreMention() {
		convert();
		// Sorting puts the three mention referents first, because A, M and lowercase l all sort
		// before null. Each is named by the text of its longest Core mention, e.g. Anna sah.
		assertEquals("[Anna sah Core[0,1], Max Core[2] Pron[4,5], laut CORE[6]]", referents(tc.getReferencesLayer()).subList(0, 3).toString());
	}

	@Test
	public void writesEachTwoSidedRelationAsTwoNewReferents() {
		convert();
		// Each of the two relations with both sides set yields a source and a target referent, 2 ×
		// 2 = 4, which with the 3 mention referents makes 7.
		assertEquals("[null null[0,1], null null[0,1] sees->[2], null null[2], null null[2] ->[0,1]]", referents(tc.getReferencesLayer()).subList(3, 7).toString());
		assertEquals(7, tc.getReferencesLayer().size());
	}

	@Test
	public void parsesEachSentenceWithRootWhereNoGovernor() {
		convert();
		DependencyParsingLayer layer = tc.getDependencyParsingLayer();
		List<String> parse = new ArrayList<>();
		for(Dependency d : layer.getParse(1).getDependencies())
			parse.add(d.getFunction() + ids(layer.getDependentTokens(d)) + ids(layer.getGovernorTokens(d)));
		assertEquals(2, layer.size());
		// Token 5, lachte, has no governor, so it is expected as ROOT with no governor tokens,
		// rendered as -.
		assertEquals("[SB[4][5], ROOT[5]-, MO[6][5], PUNC[7][5]]", parse.toString());
	}

	@Test
	public void exampleWritesEveryLayerOfTheSample() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream tcf = new ByteArrayOutputStream();
		// main prints to System.out, so its output goes to a buffer, and the finally block
		// restores the original stream even if main throws.
		System.setOut(new PrintStream(tcf, true, "UTF-8"));
		try {
			XMIToTCF.main(new String[] {"example/sample.xmi"});
		} finally {
			System.setOut(out);
		}
		// example/sample.xmi is resolved against the working directory. The checks look for each
		// layer's opening tc element and for the sample's sees relation.
		for(String layer : new String[] {"tokens", "sentences", "lemmas", "POStags", "morphology", "textstructure", "namedEntities", "references", "depparsing"})
			assertTrue(layer, tcf.toString("UTF-8").contains("<tc:" + layer));
		assertTrue(tcf.toString("UTF-8").contains("rel=\"sees\" target="));
	}

	private void convert() {
		tc = new XMIToTCFWriter().convertXMI(cas, "de");
	}

	private AnnotationFS add(String type, int begin, int end, String... features) {
		Type t = cas.getTypeSystem().getType("de.daltalia.mk.kallimachos.types." + type);
		AnnotationFS a = cas.createAnnotation(t, begin, end);
		// features holds name and value pairs, so its length must be even. A null value, as for a
		// root's depRel, is stored as null.
		for(int i = 0; i < features.length; i += 2)
			a.setStringValue(t.getFeatureByBaseName(features[i]), features[i + 1]);
		cas.addFsToIndexes(a);
		return a;
	}

	private void link(AnnotationFS a, String feature, AnnotationFS value) {
		a.setFeatureValue(a.getType().getFeatureByBaseName(feature), value);
	}

	private static String ids(Token[] toks) {
		// A null array, as for a root's governor tokens, renders as - instead of a bracketed list.
		return toks == null ? "-" : Arrays.stream(toks).map(Token::getID).collect(Collectors.joining(",", "[", "]"));
	}

	// One line a referent: its name, then each reference's type, tokens, and relation to its target's tokens.
	private static List<String> referents(ReferencesLayer layer) {
		List<String> out = new ArrayList<>();
		for(int i = 0; i < layer.size(); i++) {
			StringBuilder sb = new StringBuilder(String.valueOf(layer.getReferencedEntity(i).getExternalId()));
			for(Reference r : layer.getReferencedEntity(i).getReferences()) {
				sb.append(' ').append(r.getType()).append(ids(layer.getTokens(r)));
				if(r.getRelation() != null)
					sb.append(' ').append(r.getRelation()).append("->").append(ids(layer.getTokens(layer.getTarget(r)[0])));
			}
			out.add(sb.toString());
		}
		// Sorting keeps the assertions independent of the order in which the layer stores its
		// referents.
		Collections.sort(out);
		return out;
	}
}
