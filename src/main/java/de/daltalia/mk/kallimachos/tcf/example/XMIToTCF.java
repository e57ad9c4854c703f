/*
 * Command-line entry point that loads an XMI file into a CAS built from the shipped type system,
 * converts it with XMIToTCFWriter and prints the TCF to standard output.
 */
package de.daltalia.mk.kallimachos.tcf.example;

import de.daltalia.mk.kallimachos.tcf.writer.XMIToTCFWriter;

import eu.clarin.weblicht.wlfxb.io.WLDObjector;
import eu.clarin.weblicht.wlfxb.xb.WLData;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.XmiCasDeserializer;
import org.apache.uima.fit.factory.CasFactory;

/**
 * Reads an XMI file of the shipped type system and prints it as a TCF document.
 */
public class XMIToTCF {

	public static void main(String[] args) throws Exception {
		// Without a file argument it prints usage and exits with status 1 before any CAS is
		// created.
		if(args.length == 0) {
			System.err.println("usage: XMIToTCF <file.xmi> [language, default de]");
			System.exit(1);
		}
		CAS cas = CasFactory.createCas("de.daltalia.mk.kallimachos.types.TypeSystem");
		try(InputStream in = new FileInputStream(args[0])) {
			XmiCasDeserializer.deserialize(in, cas);
		}
		// The optional second argument becomes the document language, falling back to de.
		WLDObjector.write(new WLData(new XMIToTCFWriter().convertXMI(cas, args.length > 1 ? args[1] : "de")), System.out);
	}
}
