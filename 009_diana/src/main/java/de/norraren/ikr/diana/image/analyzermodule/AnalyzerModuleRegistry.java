/*
 * Declares, as static arrays on an interface, the fixed set of analyzer module classes, a priority
 * for each class and one dependency group. analyzerClasses lists 44 classes grouped by the name
 * prefixes AmTaegl, AmMon, AmJaehrl and AmZusatz, with AmOriginalbild last. analyzerPriorities
 * also has 44 entries, so position i in one array lines up with position i in the other. Interface
 * fields are implicitly public, static and final, which fixes the array references but not the
 * array contents.
 */
package de.norraren.ikr.diana.image.analyzermodule;

import de.norraren.ikr.diana.image.analyzermodule.din6868100.AmZusatzMamDQEKonvDIN100;
import de.norraren.ikr.diana.image.analyzermodule.din6868100.AmZusatzMamDQEMTFDIN100;
import de.norraren.ikr.diana.image.analyzermodule.din6868100.AmZusatzMamDQENEQDIN100;
import de.norraren.ikr.diana.image.analyzermodule.din6868100.AmZusatzMamDQENPSDIN100;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmJaehrlMamAbklingADIN14;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmJaehrlMamAbklingBDIN14;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmJaehrlMamAbklingCDIN14;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmJaehrlMamDynamikDIN14;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmJaehrlMamSDNRDIN14;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmMonMamDynamikDIN14;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmMonMamKugelnDIN14;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmMonMamSDNR26DIN14;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmMonMamSDNR46DIN14;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmMonMamSDNR66DIN14;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmTaeglMamDIN14;
import de.norraren.ikr.diana.image.analyzermodule.din6868163.AmJaehrlBioSDNRDIN163;
import de.norraren.ikr.diana.image.analyzermodule.din6868163.AmMonBioSDNRDIN163;
import de.norraren.ikr.diana.image.analyzermodule.din6868163.AmTaeglBioDIN163;
import de.norraren.ikr.diana.image.analyzermodule.misc.AmOriginalbild;
import de.norraren.ikr.diana.image.analyzermodule.misc.AmTaeglMamBioHomogenitaetRZ;
import de.norraren.ikr.diana.image.analyzermodule.pas1054.AmMonMam20PAS;
import de.norraren.ikr.diana.image.analyzermodule.pas1054.AmMonMam46PAS;
import de.norraren.ikr.diana.image.analyzermodule.pas1054.AmMonMam60PAS;
import de.norraren.ikr.diana.image.analyzermodule.pas1054.AmMonMamDynamikPAS;
import de.norraren.ikr.diana.image.analyzermodule.pas1054.AmTaeglMamBioPAS;
import de.norraren.ikr.diana.image.analyzermodule.pas1054.AmTaeglMamBioSystemspezifischPAS;
import de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022.AmJaehrlTomoGeoZQSP22;
import de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022.AmJaehrlTomoHomogenitaetQSP22;
import de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022.AmJaehrlTomoSDNRQSP22;
import de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022.AmMonTomo26QSP22;
import de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022.AmMonTomo46QSP22;
import de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022.AmMonTomo66QSP22;
import de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022.AmTaeglTomo3dQSP22;
import de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022.AmTaeglTomoS2dQSP22;
import de.norraren.ikr.diana.image.analyzermodule.tomoqsrl.AmMonTomo10QSRL;
import de.norraren.ikr.diana.image.analyzermodule.tomoqsrl.AmMonTomo20QSRL;
import de.norraren.ikr.diana.image.analyzermodule.tomoqsrl.AmMonTomo30QSRL;
import de.norraren.ikr.diana.image.analyzermodule.tomoqsrl.AmTaeglTomoQSRL;
import de.norraren.ikr.diana.image.analyzermodule.tosyma.AmMonTomo10TOSYMA;
import de.norraren.ikr.diana.image.analyzermodule.tosyma.AmMonTomo30TOSYMA;
import de.norraren.ikr.diana.image.analyzermodule.tosyma.AmMonTomo50TOSYMA;
import de.norraren.ikr.diana.image.analyzermodule.tosyma.AmMonTomoHomogenitaetTOSYMA;
import de.norraren.ikr.diana.image.analyzermodule.tosyma.AmTaeglTomoTOSYMA;
import de.norraren.ikr.diana.image.analyzermodule.tosyma.AmZusatzTomoGeoZTOSYMA;

/**
 * Has no methods. The arrays are read as AnalyzerModuleRegistry.analyzerClasses and so on, without
 * implementing the interface.
 */
public interface AnalyzerModuleRegistry {

	/**
	 * Add main analyzer module classes here as classes.
	 */
	public static Class<?>[] analyzerClasses = new Class<?>[] {
			AmTaeglMamDIN14.class,
			AmTaeglMamBioPAS.class,
			AmTaeglMamBioSystemspezifischPAS.class,
			AmTaeglMamBioHomogenitaetRZ.class,
			AmTaeglTomo3dQSP22.class,
			AmTaeglTomoS2dQSP22.class,
			AmTaeglTomoQSRL.class,
			AmTaeglTomoTOSYMA.class,
			AmTaeglBioDIN163.class,
			AmMonMamSDNR26DIN14.class,
			AmMonMamSDNR46DIN14.class,
			AmMonMamSDNR66DIN14.class,
			AmMonMamDynamikDIN14.class,
			AmMonMamKugelnDIN14.class,
			AmMonMam46PAS.class,
			AmMonMam20PAS.class,
			AmMonMam60PAS.class,
			AmMonMamDynamikPAS.class,
			AmMonTomo26QSP22.class,
			AmMonTomo46QSP22.class,
			AmMonTomo66QSP22.class,
			AmMonTomo10QSRL.class,
			AmMonTomo20QSRL.class,
			AmMonTomo30QSRL.class,
			AmMonTomo10TOSYMA.class,
			AmMonTomo30TOSYMA.class,
			AmMonTomo50TOSYMA.class,
			AmMonTomoHomogenitaetTOSYMA.class,
			AmMonBioSDNRDIN163.class,
			AmJaehrlMamSDNRDIN14.class,
			AmJaehrlMamDynamikDIN14.class,
			AmJaehrlMamAbklingADIN14.class,
			AmJaehrlMamAbklingBDIN14.class,
			AmJaehrlMamAbklingCDIN14.class,
			AmJaehrlTomoSDNRQSP22.class,
			AmJaehrlTomoGeoZQSP22.class,
			AmJaehrlTomoHomogenitaetQSP22.class,
			AmJaehrlBioSDNRDIN163.class,
			AmZusatzMamDQEKonvDIN100.class,
			AmZusatzMamDQEMTFDIN100.class,
			AmZusatzMamDQENPSDIN100.class,
			AmZusatzMamDQENEQDIN100.class,
			AmZusatzTomoGeoZTOSYMA.class,
			AmOriginalbild.class
			};
	
	/**
	 * Each entry equals its own position, from 0 for AmTaeglMamDIN14 to 43 for AmOriginalbild, so
	 * sorting by priority gives the same order as analyzerClasses. A class added to
	 * analyzerClasses needs an entry at the same position here, or the two arrays no longer have
	 * the same length.
	 */
	public static int[] analyzerPriorities = new int[] {
			0,
			1,
			2,
			3,
			4,
			5,
			6,
			7,
			8,
			9,
			10,
			11,
			12,
			13,
			14,
			15,
			16,
			17,
			18,
			19,
			20,
			21,
			22,
			23,
			24,
			25,
			26,
			27,
			28,
			29,
			30,
			31,
			32,
			33,
			34,
			35,
			36,
			37,
			38,
			39,
			40,
			41,
			42,
			43
			};
	
	/**
	 * Holds a single group, {14, 15, 16}. These numbers are the positions, and also the
	 * priorities, of AmMonMam46PAS, AmMonMam20PAS and AmMonMam60PAS. Inserting or removing a class
	 * before position 17 in analyzerClasses changes which classes sit at 14 to 16.
	 */
	public static int[][] analyzerDependencies = new int[][] {
			{14, 15, 16}
			};

	
}
