/*
 * Supplies static data for a bitmap font: 192 glyph arrays of values from 0 to 255, a glyphTable
 * that wraps each array in an Item with three size arguments, a chain of 22 Segment objects that
 * assigns character code ranges to glyphTable indexes, and a Block named metrics that takes the
 * head of that chain. References run one way: from metrics to codeRange22, along each Segment's
 * last argument to the next Segment, and from each Segment into glyphTable and so to the arrays.
 * No logic runs here. Each field is set once, in textual order, when the class is initialized, and
 * that order is forced because an initializer may only name static fields declared above it.
 */
package com.ralrevio.support.rflkt.font;

/**
 * Declares only static fields, with no methods or constructors, so it carries no per-instance
 * state. It is package-private, so only code in this package can name it. Each glyph array is
 * written as its own array literal and is therefore a distinct object, even where two hold
 * identical values. Editing the values of one array leaves every other array unchanged, which
 * matters because many arrays below repeat parts of others.
 */
class FontData extends LookupTables {
	/**
	 * glyph0 through glyph29 each hold twenty zeros, and glyphTable pairs every one of them with
	 * Item(4, 4, 1). The length of every glyph array is twenty times the third argument its Item
	 * receives: twenty values for a third argument of 1, forty for 2.
	 */
	static final int[] glyph0 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph1 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph2 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph3 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph4 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph5 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph6 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph7 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph8 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph9 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph10 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph11 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph12 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph13 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph14 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph15 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph16 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph17 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph18 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph19 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph20 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph21 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph22 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph23 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph24 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph25 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph26 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph27 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph28 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph29 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	/**
	 * First of the forty-value arrays; glyphTable gives it Item(13, 13, 2). All 25 forty-value
	 * arrays get a third argument of 2 and a first argument between 9 and 14. Every twenty-value
	 * array gets 1 and a first argument between 3 and 8. To keep the pattern every entry follows,
	 * a glyph whose first argument moves across 8 needs its array doubled or halved and its third
	 * argument changed with it.
	 */
	static final int[] glyph30 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 7, 128, 31, 224, 56, 112, 48, 48, 
			100, 152, 96, 24, 104, 88, 103, 152, 48, 48, 56, 112, 31, 224, 7, 128, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph31 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 127, 192, 127, 192, 127, 192, 127, 192, 
			127, 192, 127, 192, 127, 192, 127, 192, 127, 192, 127, 192, 127, 192, 127, 192, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	/**
	 * Same twenty zeros and Item(4, 4, 1) as glyph0 to glyph29, but a separate array. It sits at
	 * glyphTable index 32, which codeRange22 reaches from code 32 because that range starts at
	 * index 0 with code 0.
	 */
	static final int[] glyph32 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
	};
	/**
	 * Here the nonzero values lie between indexes 4 and 15, and the first four and last four
	 * values are zero. Other arrays, such as glyph81, glyph103, glyph124 and glyph155, have
	 * nonzero values in those outer positions, so all twenty values count for them.
	 */
	static final int[] glyph33 = new int[] {
			0, 0, 0, 0, 96, 96, 96, 96, 96, 96, 96, 96, 0, 0, 96, 96, 
			0, 0, 0, 0 
	};
	static final int[] glyph34 = new int[] {
			0, 0, 0, 0, 108, 108, 36, 36, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph35 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 13, 128, 13, 128, 13, 128, 63, 192, 
			63, 192, 27, 0, 27, 0, 127, 128, 127, 128, 54, 0, 54, 0, 54, 0, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph36 = new int[] {
			0, 0, 0, 0, 24, 24, 60, 126, 102, 112, 60, 30, 6, 102, 126, 60, 
			24, 24, 0, 0 
	};
	static final int[] glyph37 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 57, 128, 125, 128, 109, 128, 109, 128, 
			111, 128, 127, 112, 59, 248, 7, 216, 6, 216, 6, 216, 6, 248, 6, 112, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph38 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 60, 0, 126, 0, 102, 0, 
			102, 0, 60, 0, 61, 128, 127, 128, 103, 0, 102, 0, 127, 128, 63, 128, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph39 = new int[] {
			0, 0, 0, 0, 96, 96, 32, 32, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph40 = new int[] {
			0, 0, 0, 0, 24, 24, 48, 48, 96, 96, 96, 96, 96, 96, 96, 48, 
			48, 24, 24, 0 
	};
	static final int[] glyph41 = new int[] {
			0, 0, 0, 0, 96, 96, 48, 48, 24, 24, 24, 24, 24, 24, 24, 48, 
			48, 96, 96, 0 
	};
	static final int[] glyph42 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 12, 0, 109, 128, 63, 0, 30, 0, 
			63, 0, 51, 0, 33, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph43 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 24, 24, 126, 126, 24, 24, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph44 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 96, 96, 
			32, 32, 0, 0 
	};
	static final int[] glyph45 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 124, 124, 0, 0, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph46 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 96, 96, 
			0, 0, 0, 0 
	};
	static final int[] glyph47 = new int[] {
			0, 0, 0, 0, 24, 24, 24, 24, 56, 48, 48, 112, 96, 96, 96, 96, 
			0, 0, 0, 0 
	};
	static final int[] glyph48 = new int[] {
			0, 0, 0, 0, 60, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph49 = new int[] {
			0, 0, 0, 0, 24, 56, 56, 24, 24, 24, 24, 24, 24, 24, 24, 24, 
			0, 0, 0, 0 
	};
	static final int[] glyph50 = new int[] {
			0, 0, 0, 0, 60, 126, 102, 102, 102, 6, 12, 28, 56, 112, 126, 126, 
			0, 0, 0, 0 
	};
	static final int[] glyph51 = new int[] {
			0, 0, 0, 0, 60, 126, 102, 102, 6, 28, 28, 6, 6, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph52 = new int[] {
			0, 0, 0, 0, 14, 30, 30, 54, 54, 54, 102, 102, 127, 127, 6, 6, 
			0, 0, 0, 0 
	};
	static final int[] glyph53 = new int[] {
			0, 0, 0, 0, 126, 126, 96, 96, 124, 126, 102, 6, 102, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph54 = new int[] {
			0, 0, 0, 0, 60, 126, 102, 96, 96, 124, 126, 102, 102, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph55 = new int[] {
			0, 0, 0, 0, 124, 124, 12, 12, 28, 24, 56, 48, 48, 48, 48, 48, 
			0, 0, 0, 0 
	};
	static final int[] glyph56 = new int[] {
			0, 0, 0, 0, 60, 126, 102, 102, 102, 60, 60, 102, 102, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph57 = new int[] {
			0, 0, 0, 0, 60, 126, 102, 102, 102, 126, 62, 6, 6, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph58 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 96, 96, 0, 0, 96, 96, 0, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph59 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 96, 96, 0, 0, 96, 96, 32, 32, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph60 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 128, 7, 128, 
			30, 0, 120, 0, 96, 0, 120, 0, 30, 0, 7, 128, 1, 128, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph61 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 127, 127, 0, 127, 127, 0, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph62 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 96, 0, 120, 0, 
			30, 0, 7, 128, 1, 128, 7, 128, 30, 0, 120, 0, 96, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph63 = new int[] {
			0, 0, 0, 0, 24, 60, 102, 102, 6, 28, 24, 24, 24, 0, 24, 24, 
			0, 0, 0, 0 
	};
	static final int[] glyph64 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 3, 224, 15, 240, 28, 56, 59, 220, 
			55, 236, 108, 108, 108, 124, 108, 120, 55, 240, 59, 224, 28, 24, 15, 248, 
			3, 224, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph65 = new int[] {
			0, 0, 0, 0, 28, 28, 28, 28, 54, 54, 54, 54, 62, 127, 99, 99, 
			0, 0, 0, 0 
	};
	static final int[] glyph66 = new int[] {
			0, 0, 0, 0, 124, 126, 102, 102, 102, 124, 126, 102, 102, 102, 126, 124, 
			0, 0, 0, 0 
	};
	static final int[] glyph67 = new int[] {
			0, 0, 0, 0, 60, 126, 102, 102, 96, 96, 96, 96, 102, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph68 = new int[] {
			0, 0, 0, 0, 124, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 124, 
			0, 0, 0, 0 
	};
	static final int[] glyph69 = new int[] {
			0, 0, 0, 0, 124, 124, 96, 96, 96, 124, 124, 96, 96, 96, 124, 124, 
			0, 0, 0, 0 
	};
	static final int[] glyph70 = new int[] {
			0, 0, 0, 0, 124, 124, 96, 96, 96, 124, 124, 96, 96, 96, 96, 96, 
			0, 0, 0, 0 
	};
	static final int[] glyph71 = new int[] {
			0, 0, 0, 0, 60, 126, 102, 102, 96, 96, 110, 102, 102, 110, 126, 54, 
			0, 0, 0, 0 
	};
	static final int[] glyph72 = new int[] {
			0, 0, 0, 0, 102, 102, 102, 102, 102, 126, 126, 102, 102, 102, 102, 102, 
			0, 0, 0, 0 
	};
	static final int[] glyph73 = new int[] {
			0, 0, 0, 0, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 
			0, 0, 0, 0 
	};
	static final int[] glyph74 = new int[] {
			0, 0, 0, 0, 12, 12, 12, 12, 12, 12, 12, 12, 108, 108, 124, 56, 
			0, 0, 0, 0 
	};
	static final int[] glyph75 = new int[] {
			0, 0, 0, 0, 102, 110, 108, 108, 120, 120, 120, 108, 108, 110, 102, 102, 
			0, 0, 0, 0 
	};
	static final int[] glyph76 = new int[] {
			0, 0, 0, 0, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 124, 124, 
			0, 0, 0, 0 
	};
	static final int[] glyph77 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 97, 128, 97, 128, 115, 128, 115, 128, 
			127, 128, 127, 128, 127, 128, 127, 128, 109, 128, 109, 128, 109, 128, 109, 128, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph78 = new int[] {
			0, 0, 0, 0, 102, 102, 118, 118, 118, 126, 126, 110, 110, 102, 102, 102, 
			0, 0, 0, 0 
	};
	/**
	 * Holds the same twenty values as glyph48, yet glyphTable gives glyph48 Item(8, 8, 1) and this
	 * array Item(7, 7, 1). Equal contents do not mean equal Item arguments, so check both when
	 * copying one array to start another. glyph166 to glyph170 repeat these values from index 4
	 * on.
	 */
	static final int[] glyph79 = new int[] {
			0, 0, 0, 0, 60, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph80 = new int[] {
			0, 0, 0, 0, 124, 126, 102, 102, 102, 126, 124, 96, 96, 96, 96, 96, 
			0, 0, 0, 0 
	};
	/**
	 * Indexes 0 to 15 match glyph79 exactly. Nonzero values then continue into indexes 16 and 17,
	 * below the span glyph79 uses.
	 */
	static final int[] glyph81 = new int[] {
			0, 0, 0, 0, 60, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 
			14, 6, 0, 0 
	};
	static final int[] glyph82 = new int[] {
			0, 0, 0, 0, 124, 126, 102, 102, 102, 126, 124, 110, 102, 102, 102, 102, 
			0, 0, 0, 0 
	};
	static final int[] glyph83 = new int[] {
			0, 0, 0, 0, 60, 126, 102, 96, 112, 60, 30, 6, 6, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph84 = new int[] {
			0, 0, 0, 0, 126, 126, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 
			0, 0, 0, 0 
	};
	static final int[] glyph85 = new int[] {
			0, 0, 0, 0, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph86 = new int[] {
			0, 0, 0, 0, 99, 99, 99, 119, 54, 54, 54, 62, 28, 28, 28, 28, 
			0, 0, 0, 0 
	};
	static final int[] glyph87 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 102, 96, 102, 96, 102, 96, 118, 224, 
			54, 192, 54, 192, 54, 192, 63, 192, 63, 192, 31, 128, 25, 128, 25, 128, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph88 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 97, 128, 115, 128, 51, 0, 30, 0, 
			30, 0, 12, 0, 12, 0, 30, 0, 30, 0, 51, 0, 115, 128, 97, 128, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph89 = new int[] {
			0, 0, 0, 0, 102, 102, 102, 102, 60, 60, 24, 24, 24, 24, 24, 24, 
			0, 0, 0, 0 
	};
	static final int[] glyph90 = new int[] {
			0, 0, 0, 0, 126, 126, 14, 12, 28, 28, 24, 56, 56, 112, 126, 126, 
			0, 0, 0, 0 
	};
	static final int[] glyph91 = new int[] {
			0, 0, 0, 0, 120, 120, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 
			96, 120, 120, 0 
	};
	static final int[] glyph92 = new int[] {
			0, 0, 0, 0, 96, 96, 96, 96, 112, 48, 48, 56, 24, 24, 24, 24, 
			0, 0, 0, 0 
	};
	static final int[] glyph93 = new int[] {
			0, 0, 0, 0, 120, 120, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 
			24, 120, 120, 0 
	};
	static final int[] glyph94 = new int[] {
			0, 0, 0, 0, 24, 60, 126, 102, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph95 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 127, 192, 127, 192, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph96 = new int[] {
			0, 0, 0, 0, 0, 96, 48, 16, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph97 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 60, 126, 102, 30, 62, 102, 110, 126, 54, 
			0, 0, 0, 0 
	};
	static final int[] glyph98 = new int[] {
			0, 0, 0, 0, 96, 96, 96, 120, 124, 108, 108, 108, 108, 108, 124, 120, 
			0, 0, 0, 0 
	};
	static final int[] glyph99 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 56, 124, 108, 96, 96, 96, 108, 124, 56, 
			0, 0, 0, 0 
	};
	static final int[] glyph100 = new int[] {
			0, 0, 0, 0, 12, 12, 12, 60, 124, 108, 108, 108, 108, 108, 124, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph101 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 56, 124, 108, 124, 124, 96, 108, 124, 56, 
			0, 0, 0, 0 
	};
	static final int[] glyph102 = new int[] {
			0, 0, 0, 0, 24, 56, 48, 120, 120, 48, 48, 48, 48, 48, 48, 48, 
			0, 0, 0, 0 
	};
	/**
	 * Nonzero values run through index 19, the last of its twenty. Indexes 7 to 15 equal
	 * glyph100's, and both arrays get Item(6, 6, 1).
	 */
	static final int[] glyph103 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 60, 124, 108, 108, 108, 108, 108, 124, 60, 
			12, 108, 124, 56 
	};
	static final int[] glyph104 = new int[] {
			0, 0, 0, 0, 96, 96, 96, 120, 124, 108, 108, 108, 108, 108, 108, 108, 
			0, 0, 0, 0 
	};
	static final int[] glyph105 = new int[] {
			0, 0, 0, 0, 96, 96, 0, 96, 96, 96, 96, 96, 96, 96, 96, 96, 
			0, 0, 0, 0 
	};
	static final int[] glyph106 = new int[] {
			0, 0, 0, 0, 48, 48, 0, 48, 48, 48, 48, 48, 48, 48, 48, 48, 
			48, 48, 112, 96 
	};
	static final int[] glyph107 = new int[] {
			0, 0, 0, 0, 96, 96, 102, 110, 124, 120, 120, 120, 124, 108, 110, 102, 
			0, 0, 0, 0 
	};
	static final int[] glyph108 = new int[] {
			0, 0, 0, 0, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 
			0, 0, 0, 0 
	};
	static final int[] glyph109 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 123, 0, 
			127, 128, 127, 128, 109, 128, 109, 128, 109, 128, 109, 128, 109, 128, 109, 128, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph110 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 120, 124, 108, 108, 108, 108, 108, 108, 108, 
			0, 0, 0, 0 
	};
	static final int[] glyph111 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 56, 124, 108, 108, 108, 108, 108, 124, 56, 
			0, 0, 0, 0 
	};
	static final int[] glyph112 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 120, 124, 108, 108, 108, 108, 108, 124, 120, 
			96, 96, 96, 96 
	};
	static final int[] glyph113 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 60, 124, 108, 108, 108, 108, 108, 124, 60, 
			12, 12, 12, 12 
	};
	static final int[] glyph114 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 120, 120, 96, 96, 96, 96, 96, 96, 96, 
			0, 0, 0, 0 
	};
	static final int[] glyph115 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 60, 126, 102, 112, 60, 14, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph116 = new int[] {
			0, 0, 0, 0, 48, 48, 48, 120, 120, 48, 48, 48, 48, 48, 56, 24, 
			0, 0, 0, 0 
	};
	static final int[] glyph117 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 108, 108, 108, 108, 108, 108, 108, 124, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph118 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 99, 99, 99, 119, 54, 62, 62, 28, 28, 
			0, 0, 0, 0 
	};
	static final int[] glyph119 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 192, 
			110, 192, 110, 192, 63, 128, 59, 128, 59, 128, 27, 0, 27, 0, 27, 0, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph120 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 102, 102, 60, 60, 24, 60, 60, 102, 102, 
			0, 0, 0, 0 
	};
	static final int[] glyph121 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 102, 102, 102, 102, 60, 60, 60, 24, 24, 
			24, 24, 112, 112 
	};
	static final int[] glyph122 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 124, 124, 24, 24, 48, 48, 112, 124, 124, 
			0, 0, 0, 0 
	};
	static final int[] glyph123 = new int[] {
			0, 0, 0, 0, 14, 30, 24, 24, 24, 24, 56, 112, 112, 56, 24, 24, 
			24, 24, 30, 14 
	};
	/**
	 * Every value from index 4 through index 19 is nonzero, so this array uses the full lower part
	 * of its twenty positions. glyph123 and glyph125 also reach index 19.
	 */
	static final int[] glyph124 = new int[] {
			0, 0, 0, 0, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 
			96, 96, 96, 96 
	};
	static final int[] glyph125 = new int[] {
			0, 0, 0, 0, 112, 120, 24, 24, 24, 24, 28, 14, 14, 28, 24, 24, 
			24, 24, 120, 112 
	};
	static final int[] glyph126 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 28, 192, 127, 192, 103, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph127 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 31, 128, 25, 128, 48, 0, 
			127, 0, 127, 0, 48, 0, 127, 0, 127, 0, 48, 0, 25, 128, 31, 128, 
			15, 0, 0, 0, 0, 0, 0, 0 
	};
	/**
	 * Same values and the same Item(3, 3, 1) as glyph44, held in its own array. It sits at index
	 * 128, which is reached from code 129 is not covered, so index 128 comes from code 130 in
	 * codeRange20.
	 */
	static final int[] glyph128 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 96, 96, 
			32, 32, 0, 0 
	};
	static final int[] glyph129 = new int[] {
			0, 0, 0, 0, 24, 56, 48, 120, 120, 48, 48, 48, 48, 48, 48, 48, 
			48, 96, 96, 0 
	};
	static final int[] glyph130 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 108, 108, 
			36, 36, 0, 0 
	};
	static final int[] glyph131 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 99, 24, 99, 24, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph132 = new int[] {
			0, 0, 0, 0, 24, 24, 24, 24, 126, 126, 24, 24, 24, 24, 24, 24, 
			0, 0, 0, 0 
	};
	static final int[] glyph133 = new int[] {
			0, 0, 0, 0, 24, 24, 126, 126, 24, 24, 24, 24, 126, 126, 24, 24, 
			0, 0, 0, 0 
	};
	static final int[] glyph134 = new int[] {
			0, 0, 0, 0, 56, 124, 108, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph135 = new int[] {
			0, 0, 0, 0, 64, 64, 96, 96, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0 
	};
	/**
	 * Same values and the same Item(3, 3, 1) as glyph39, stored as a separate array. A change to
	 * either one has to be made in both to keep them alike.
	 */
	static final int[] glyph136 = new int[] {
			0, 0, 0, 0, 96, 96, 32, 32, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph137 = new int[] {
			0, 0, 0, 0, 72, 72, 108, 108, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0 
	};
	/**
	 * Same values and the same Item(6, 6, 1) as glyph34, stored as a separate array. A change to
	 * either one has to be made in both to keep them alike.
	 */
	static final int[] glyph138 = new int[] {
			0, 0, 0, 0, 108, 108, 36, 36, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph139 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 56, 124, 124, 124, 56, 0, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph140 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 124, 124, 0, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph141 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 127, 127, 0, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph142 = new int[] {
			0, 0, 0, 0, 27, 127, 108, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph143 = new int[] {
			0, 0, 0, 0, 0, 24, 24, 60, 126, 102, 96, 96, 96, 102, 126, 60, 
			24, 24, 0, 0 
	};
	static final int[] glyph144 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 14, 0, 31, 0, 27, 0, 27, 0, 
			24, 0, 24, 0, 63, 0, 63, 0, 12, 0, 125, 128, 127, 128, 55, 0, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph145 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 99, 127, 54, 34, 54, 127, 99, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph146 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 97, 128, 97, 128, 51, 0, 63, 0, 
			30, 0, 12, 0, 63, 0, 63, 0, 12, 0, 63, 0, 63, 0, 12, 0, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph147 = new int[] {
			0, 0, 0, 0, 0, 96, 96, 96, 96, 96, 96, 0, 0, 96, 96, 96, 
			96, 96, 96, 0 
	};
	static final int[] glyph148 = new int[] {
			0, 0, 0, 0, 60, 126, 102, 112, 60, 126, 102, 126, 60, 14, 102, 126, 
			60, 0, 0, 0 
	};
	static final int[] glyph149 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 7, 128, 31, 224, 56, 112, 55, 176, 
			111, 152, 108, 24, 108, 24, 111, 152, 55, 176, 56, 112, 31, 224, 7, 128, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph150 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25, 128, 
			59, 128, 119, 0, 119, 0, 59, 128, 25, 128, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph151 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 7, 128, 31, 224, 56, 112, 55, 176, 
			103, 216, 102, 216, 103, 216, 103, 152, 54, 240, 56, 112, 31, 224, 7, 128, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph152 = new int[] {
			0, 0, 0, 0, 60, 126, 102, 102, 126, 60, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0 
	};
	static final int[] glyph153 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 102, 0, 
			119, 0, 59, 128, 59, 128, 119, 0, 102, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	static final int[] glyph154 = new int[] {
			0, 0, 0, 0, 24, 24, 0, 24, 24, 24, 56, 96, 102, 102, 60, 24, 
			0, 0, 0, 0 
	};
	/**
	 * Indexes 4 to 19 repeat glyph65's values exactly, and only indexes 0 to 3 differ. glyph156
	 * and glyph157 follow the same pattern, and all three share glyph65's Item(8, 8, 1). A change
	 * to that shared part has to be copied into all four arrays by hand.
	 */
	static final int[] glyph155 = new int[] {
			28, 62, 54, 0, 28, 28, 28, 28, 54, 54, 54, 54, 62, 127, 99, 99, 
			0, 0, 0, 0 
	};
	static final int[] glyph156 = new int[] {
			51, 255, 204, 0, 28, 28, 28, 28, 54, 54, 54, 54, 62, 127, 99, 99, 
			0, 0, 0, 0 
	};
	static final int[] glyph157 = new int[] {
			0, 54, 54, 0, 28, 28, 28, 28, 54, 54, 54, 54, 62, 127, 99, 99, 
			0, 0, 0, 0 
	};
	static final int[] glyph158 = new int[] {
			0, 0, 0, 0, 60, 126, 102, 102, 96, 96, 96, 96, 102, 102, 126, 60, 
			16, 24, 12, 56 
	};
	/**
	 * glyph159 to glyph162 repeat glyph69's indexes 4 to 19 and differ only in indexes 0 to 3. All
	 * of them share Item(6, 6, 1).
	 */
	static final int[] glyph159 = new int[] {
			96, 120, 24, 0, 124, 124, 96, 96, 96, 124, 124, 96, 96, 96, 124, 124, 
			0, 0, 0, 0 
	};
	static final int[] glyph160 = new int[] {
			24, 120, 96, 0, 124, 124, 96, 96, 96, 124, 124, 96, 96, 96, 124, 124, 
			0, 0, 0, 0 
	};
	static final int[] glyph161 = new int[] {
			56, 124, 108, 0, 124, 124, 96, 96, 96, 124, 124, 96, 96, 96, 124, 124, 
			0, 0, 0, 0 
	};
	static final int[] glyph162 = new int[] {
			0, 108, 108, 0, 124, 124, 96, 96, 96, 124, 124, 96, 96, 96, 124, 124, 
			0, 0, 0, 0 
	};
	static final int[] glyph163 = new int[] {
			60, 126, 102, 0, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 
			0, 0, 0, 0 
	};
	static final int[] glyph164 = new int[] {
			0, 102, 102, 0, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 
			0, 0, 0, 0 
	};
	/**
	 * The same pattern repeats glyph78's indexes 4 to 19 here. glyph166 to glyph170 repeat
	 * glyph79's, and glyph171 repeats glyph85's. Each keeps the Item(7, 7, 1) of the array it
	 * repeats.
	 */
	static final int[] glyph165 = new int[] {
			26, 126, 108, 0, 102, 102, 118, 118, 118, 126, 126, 110, 110, 102, 102, 102, 
			0, 0, 0, 0 
	};
	static final int[] glyph166 = new int[] {
			48, 60, 12, 0, 60, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph167 = new int[] {
			12, 60, 48, 0, 60, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph168 = new int[] {
			60, 126, 102, 0, 60, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph169 = new int[] {
			26, 126, 108, 0, 60, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph170 = new int[] {
			0, 102, 102, 0, 60, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph171 = new int[] {
			60, 126, 102, 0, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph172 = new int[] {
			0, 0, 0, 0, 124, 126, 102, 102, 108, 110, 102, 102, 102, 102, 110, 108, 
			0, 0, 0, 0 
	};
	/**
	 * glyph173 to glyph175 place values at indexes 3 to 5, or 4 and 5, and keep index 6 at zero.
	 * Indexes 7 to 15 equal glyph97's, with the same Item(7, 7, 1).
	 */
	static final int[] glyph173 = new int[] {
			0, 0, 0, 60, 126, 102, 0, 60, 126, 102, 30, 62, 102, 110, 126, 54, 
			0, 0, 0, 0 
	};
	static final int[] glyph174 = new int[] {
			0, 0, 0, 26, 126, 108, 0, 60, 126, 102, 30, 62, 102, 110, 126, 54, 
			0, 0, 0, 0 
	};
	static final int[] glyph175 = new int[] {
			0, 0, 0, 0, 102, 102, 0, 60, 126, 102, 30, 62, 102, 110, 126, 54, 
			0, 0, 0, 0 
	};
	/**
	 * Indexes 0 to 15 equal glyph99's, and indexes 16 to 19 hold the same four values as glyph158.
	 * glyph158 in turn equals glyph67 for indexes 0 to 15. Each pair keeps matching Items: 6 for
	 * these two arrays and 7 for the other two.
	 */
	static final int[] glyph176 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 56, 124, 108, 96, 96, 96, 108, 124, 56, 
			16, 24, 12, 56 
	};
	/**
	 * glyph177 to glyph180 vary only in indexes 3 to 6. Indexes 7 to 15 equal glyph101's, with the
	 * same Item(6, 6, 1).
	 */
	static final int[] glyph177 = new int[] {
			0, 0, 0, 96, 120, 24, 0, 56, 124, 108, 124, 124, 96, 108, 124, 56, 
			0, 0, 0, 0 
	};
	static final int[] glyph178 = new int[] {
			0, 0, 0, 12, 60, 48, 0, 56, 124, 108, 124, 124, 96, 108, 124, 56, 
			0, 0, 0, 0 
	};
	static final int[] glyph179 = new int[] {
			0, 0, 0, 56, 124, 108, 0, 56, 124, 108, 124, 124, 96, 108, 124, 56, 
			0, 0, 0, 0 
	};
	static final int[] glyph180 = new int[] {
			0, 0, 0, 0, 108, 108, 0, 56, 124, 108, 124, 124, 96, 108, 124, 56, 
			0, 0, 0, 0 
	};
	/**
	 * Identical in values and Item(7, 7, 1) to glyph163, as glyph182 is to glyph164. They are
	 * separate arrays at separate indexes, reached from codes 238 and 239 in codeRange3 and from
	 * codes 206 and 207 in codeRange9.
	 */
	static final int[] glyph181 = new int[] {
			60, 126, 102, 0, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 
			0, 0, 0, 0 
	};
	static final int[] glyph182 = new int[] {
			0, 102, 102, 0, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 
			0, 0, 0, 0 
	};
	/**
	 * Indexes 7 to 15 equal glyph110's. glyph184 to glyph188 likewise equal glyph111's in those
	 * indexes, all with Item(6, 6, 1).
	 */
	static final int[] glyph183 = new int[] {
			0, 0, 0, 52, 124, 88, 0, 120, 124, 108, 108, 108, 108, 108, 108, 108, 
			0, 0, 0, 0 
	};
	static final int[] glyph184 = new int[] {
			0, 0, 0, 96, 120, 24, 0, 56, 124, 108, 108, 108, 108, 108, 124, 56, 
			0, 0, 0, 0 
	};
	static final int[] glyph185 = new int[] {
			0, 0, 0, 12, 60, 48, 0, 56, 124, 108, 108, 108, 108, 108, 124, 56, 
			0, 0, 0, 0 
	};
	static final int[] glyph186 = new int[] {
			0, 0, 0, 56, 124, 108, 0, 56, 124, 108, 108, 108, 108, 108, 124, 56, 
			0, 0, 0, 0 
	};
	static final int[] glyph187 = new int[] {
			0, 0, 0, 52, 124, 88, 0, 56, 124, 108, 108, 108, 108, 108, 124, 56, 
			0, 0, 0, 0 
	};
	static final int[] glyph188 = new int[] {
			0, 0, 0, 0, 108, 108, 0, 56, 124, 108, 108, 108, 108, 108, 124, 56, 
			0, 0, 0, 0 
	};
	static final int[] glyph189 = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 0, 12, 0, 
			0, 0, 127, 128, 127, 128, 0, 0, 12, 0, 12, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0 
	};
	/**
	 * glyph190 and glyph191 equal glyph117 in indexes 7 to 15, with the same Item(6, 6, 1). They
	 * are the last two entries, reached only through codeRange1.
	 */
	static final int[] glyph190 = new int[] {
			0, 0, 0, 56, 124, 108, 0, 108, 108, 108, 108, 108, 108, 108, 124, 60, 
			0, 0, 0, 0 
	};
	static final int[] glyph191 = new int[] {
			0, 0, 0, 0, 108, 108, 0, 108, 108, 108, 108, 108, 108, 108, 124, 60, 
			0, 0, 0, 0 
	};
	/**
	 * Entry i wraps glyph i for every i from 0 to 191, so each array's number doubles as its table
	 * index. The Segment start indexes below depend on that order. Inserting or removing an entry
	 * shifts every later index, and every Segment that points past it would then land on a
	 * different glyph. In all 192 entries the first two arguments are equal. The comma after the
	 * last entry is allowed in a Java array initializer and adds no element.
	 */
	static Item[] glyphTable = new Item[] { 
		new Item(4, 4, 1, glyph0), 
		new Item(4, 4, 1, glyph1), 
		new Item(4, 4, 1, glyph2), 
		new Item(4, 4, 1, glyph3), 
		new Item(4, 4, 1, glyph4), 
		new Item(4, 4, 1, glyph5), 
		new Item(4, 4, 1, glyph6), 
		new Item(4, 4, 1, glyph7), 
		new Item(4, 4, 1, glyph8), 
		new Item(4, 4, 1, glyph9), 
		new Item(4, 4, 1, glyph10), 
		new Item(4, 4, 1, glyph11), 
		new Item(4, 4, 1, glyph12), 
		new Item(4, 4, 1, glyph13), 
		new Item(4, 4, 1, glyph14), 
		new Item(4, 4, 1, glyph15), 
		new Item(4, 4, 1, glyph16), 
		new Item(4, 4, 1, glyph17), 
		new Item(4, 4, 1, glyph18), 
		new Item(4, 4, 1, glyph19), 
		new Item(4, 4, 1, glyph20), 
		new Item(4, 4, 1, glyph21), 
		new Item(4, 4, 1, glyph22), 
		new Item(4, 4, 1, glyph23), 
		new Item(4, 4, 1, glyph24), 
		new Item(4, 4, 1, glyph25), 
		new Item(4, 4, 1, glyph26), 
		new Item(4, 4, 1, glyph27), 
		new Item(4, 4, 1, glyph28), 
		new Item(4, 4, 1, glyph29), 
		new Item(13, 13, 2, glyph30), 
		new Item(10, 10, 2, glyph31), 
		new Item(4, 4, 1, glyph32), 
		new Item(3, 3, 1, glyph33), 
		new Item(6, 6, 1, glyph34), 
		new Item(10, 10, 2, glyph35), 
		new Item(7, 7, 1, glyph36), 
		new Item(13, 13, 2, glyph37), 
		new Item(9, 9, 2, glyph38), 
		new Item(3, 3, 1, glyph39), 
		new Item(5, 5, 1, glyph40), 
		new Item(5, 5, 1, glyph41), 
		new Item(9, 9, 2, glyph42), 
		new Item(7, 7, 1, glyph43), 
		new Item(3, 3, 1, glyph44), 
		new Item(6, 6, 1, glyph45), 
		new Item(3, 3, 1, glyph46), 
		new Item(5, 5, 1, glyph47), 
		new Item(8, 8, 1, glyph48), 
		new Item(8, 8, 1, glyph49), 
		new Item(8, 8, 1, glyph50), 
		new Item(8, 8, 1, glyph51), 
		new Item(8, 8, 1, glyph52), 
		new Item(8, 8, 1, glyph53), 
		new Item(8, 8, 1, glyph54), 
		new Item(8, 8, 1, glyph55), 
		new Item(8, 8, 1, glyph56), 
		new Item(8, 8, 1, glyph57), 
		new Item(3, 3, 1, glyph58), 
		new Item(3, 3, 1, glyph59), 
		new Item(9, 9, 2, glyph60), 
		new Item(8, 8, 1, glyph61), 
		new Item(9, 9, 2, glyph62), 
		new Item(7, 7, 1, glyph63), 
		new Item(14, 14, 2, glyph64), 
		new Item(8, 8, 1, glyph65), 
		new Item(7, 7, 1, glyph66), 
		new Item(7, 7, 1, glyph67), 
		new Item(7, 7, 1, glyph68), 
		new Item(6, 6, 1, glyph69), 
		new Item(6, 6, 1, glyph70), 
		new Item(7, 7, 1, glyph71), 
		new Item(7, 7, 1, glyph72), 
		new Item(3, 3, 1, glyph73), 
		new Item(6, 6, 1, glyph74), 
		new Item(7, 7, 1, glyph75), 
		new Item(6, 6, 1, glyph76), 
		new Item(9, 9, 2, glyph77), 
		new Item(7, 7, 1, glyph78), 
		new Item(7, 7, 1, glyph79), 
		new Item(7, 7, 1, glyph80), 
		new Item(7, 7, 1, glyph81), 
		new Item(7, 7, 1, glyph82), 
		new Item(7, 7, 1, glyph83), 
		new Item(7, 7, 1, glyph84), 
		new Item(7, 7, 1, glyph85), 
		new Item(8, 8, 1, glyph86), 
		new Item(11, 11, 2, glyph87), 
		new Item(9, 9, 2, glyph88), 
		new Item(7, 7, 1, glyph89), 
		new Item(7, 7, 1, glyph90), 
		new Item(5, 5, 1, glyph91), 
		new Item(5, 5, 1, glyph92), 
		new Item(5, 5, 1, glyph93), 
		new Item(7, 7, 1, glyph94), 
		new Item(10, 10, 2, glyph95), 
		new Item(4, 4, 1, glyph96), 
		new Item(7, 7, 1, glyph97), 
		new Item(6, 6, 1, glyph98), 
		new Item(6, 6, 1, glyph99), 
		new Item(6, 6, 1, glyph100), 
		new Item(6, 6, 1, glyph101), 
		new Item(5, 5, 1, glyph102), 
		new Item(6, 6, 1, glyph103), 
		new Item(6, 6, 1, glyph104), 
		new Item(3, 3, 1, glyph105), 
		new Item(4, 4, 1, glyph106), 
		new Item(7, 7, 1, glyph107), 
		new Item(3, 3, 1, glyph108), 
		new Item(9, 9, 2, glyph109), 
		new Item(6, 6, 1, glyph110), 
		new Item(6, 6, 1, glyph111), 
		new Item(6, 6, 1, glyph112), 
		new Item(6, 6, 1, glyph113), 
		new Item(5, 5, 1, glyph114), 
		new Item(7, 7, 1, glyph115), 
		new Item(5, 5, 1, glyph116), 
		new Item(6, 6, 1, glyph117), 
		new Item(8, 8, 1, glyph118), 
		new Item(10, 10, 2, glyph119), 
		new Item(7, 7, 1, glyph120), 
		new Item(7, 7, 1, glyph121), 
		new Item(6, 6, 1, glyph122), 
		new Item(7, 7, 1, glyph123), 
		new Item(3, 3, 1, glyph124), 
		new Item(7, 7, 1, glyph125), 
		new Item(10, 10, 2, glyph126), 
		new Item(9, 9, 2, glyph127), 
		new Item(3, 3, 1, glyph128), 
		new Item(5, 5, 1, glyph129), 
		new Item(6, 6, 1, glyph130), 
		new Item(13, 13, 2, glyph131), 
		new Item(7, 7, 1, glyph132), 
		new Item(7, 7, 1, glyph133), 
		new Item(6, 6, 1, glyph134), 
		new Item(3, 3, 1, glyph135), 
		new Item(3, 3, 1, glyph136), 
		new Item(6, 6, 1, glyph137), 
		new Item(6, 6, 1, glyph138), 
		new Item(6, 6, 1, glyph139), 
		new Item(6, 6, 1, glyph140), 
		new Item(8, 8, 1, glyph141), 
		new Item(8, 8, 1, glyph142), 
		new Item(7, 7, 1, glyph143), 
		new Item(9, 9, 2, glyph144), 
		new Item(8, 8, 1, glyph145), 
		new Item(9, 9, 2, glyph146), 
		new Item(3, 3, 1, glyph147), 
		new Item(7, 7, 1, glyph148), 
		new Item(13, 13, 2, glyph149), 
		new Item(9, 9, 2, glyph150), 
		new Item(13, 13, 2, glyph151), 
		new Item(7, 7, 1, glyph152), 
		new Item(9, 9, 2, glyph153), 
		new Item(7, 7, 1, glyph154), 
		new Item(8, 8, 1, glyph155), 
		new Item(8, 8, 1, glyph156), 
		new Item(8, 8, 1, glyph157), 
		new Item(7, 7, 1, glyph158), 
		new Item(6, 6, 1, glyph159), 
		new Item(6, 6, 1, glyph160), 
		new Item(6, 6, 1, glyph161), 
		new Item(6, 6, 1, glyph162), 
		new Item(7, 7, 1, glyph163), 
		new Item(7, 7, 1, glyph164), 
		new Item(7, 7, 1, glyph165), 
		new Item(7, 7, 1, glyph166), 
		new Item(7, 7, 1, glyph167), 
		new Item(7, 7, 1, glyph168), 
		new Item(7, 7, 1, glyph169), 
		new Item(7, 7, 1, glyph170), 
		new Item(7, 7, 1, glyph171), 
		new Item(7, 7, 1, glyph172), 
		new Item(7, 7, 1, glyph173), 
		new Item(7, 7, 1, glyph174), 
		new Item(7, 7, 1, glyph175), 
		new Item(6, 6, 1, glyph176), 
		new Item(6, 6, 1, glyph177), 
		new Item(6, 6, 1, glyph178), 
		new Item(6, 6, 1, glyph179), 
		new Item(6, 6, 1, glyph180), 
		new Item(7, 7, 1, glyph181), 
		new Item(7, 7, 1, glyph182), 
		new Item(6, 6, 1, glyph183), 
		new Item(6, 6, 1, glyph184), 
		new Item(6, 6, 1, glyph185), 
		new Item(6, 6, 1, glyph186), 
		new Item(6, 6, 1, glyph187), 
		new Item(6, 6, 1, glyph188), 
		new Item(9, 9, 2, glyph189), 
		new Item(6, 6, 1, glyph190), 
		new Item(6, 6, 1, glyph191), 
	};
	// Each range maps its character codes onto glyphTable from the given start index;
	// the ranges are linked from codeRange22 upward.
	static final Segment codeRange1 = new Segment( 251, 252, glyphTable, 190, null );
	/**
	 * Codes 241 to 247 are seven codes taking indexes 183 to 189, so codeRange1 starts at 190 =
	 * 183 + 7. For example, code 244 lands at 183 + (244 - 241) = 186, the glyph186 entry.
	 */
	static final Segment codeRange2 = new Segment( 241, 247, glyphTable, 183, codeRange1 );
	/**
	 * Two codes, 238 and 239, take indexes 181 and 182. Code 240 lies in no segment, and
	 * codeRange2 picks up at 241 with index 183.
	 */
	static final Segment codeRange3 = new Segment( 238, 239, glyphTable, 181, codeRange2 );
	/**
	 * Five codes, 231 to 235, take indexes 176 to 180. 176 + 5 = 181 is where codeRange3 begins.
	 */
	static final Segment codeRange4 = new Segment( 231, 235, glyphTable, 176, codeRange3 );
	static final Segment codeRange5 = new Segment( 226, 228, glyphTable, 173, codeRange4 );
	static final Segment codeRange6 = new Segment( 223, 223, glyphTable, 172, codeRange5 );
	static final Segment codeRange7 = new Segment( 219, 219, glyphTable, 171, codeRange6 );
	/**
	 * Six codes, 209 to 214, take indexes 165 to 170. Codes 215 to 218 lie in no segment, and
	 * codeRange7 resumes with 219 at index 171 = 165 + 6.
	 */
	static final Segment codeRange8 = new Segment( 209, 214, glyphTable, 165, codeRange7 );
	static final Segment codeRange9 = new Segment( 206, 207, glyphTable, 163, codeRange8 );
	/**
	 * Codes 199 to 203 map to indexes 158 to 162. Code 199 lands on glyph158, whose indexes 0 to
	 * 15 match glyph67.
	 */
	static final Segment codeRange10 = new Segment( 199, 203, glyphTable, 158, codeRange9 );
	static final Segment codeRange11 = new Segment( 194, 196, glyphTable, 155, codeRange10 );
	static final Segment codeRange12 = new Segment( 191, 191, glyphTable, 154, codeRange11 );
	static final Segment codeRange13 = new Segment( 187, 187, glyphTable, 153, codeRange12 );
	static final Segment codeRange14 = new Segment( 176, 176, glyphTable, 152, codeRange13 );
	/**
	 * A single-code range: 174 takes index 151 only. Neighbouring ranges with one code each
	 * advance the start index by exactly one, for example 150 for 171 and 152 for 176.
	 */
	static final Segment codeRange15 = new Segment( 174, 174, glyphTable, 151, codeRange14 );
	static final Segment codeRange16 = new Segment( 171, 171, glyphTable, 150, codeRange15 );
	static final Segment codeRange17 = new Segment( 169, 169, glyphTable, 149, codeRange16 );
	static final Segment codeRange18 = new Segment( 162, 167, glyphTable, 143, codeRange17 );
	/**
	 * Eight codes, 145 to 152, take indexes 135 to 142. Codes 137 to 144 lie in no segment, and
	 * codeRange18 begins at index 143 = 135 + 8 with code 162.
	 */
	static final Segment codeRange19 = new Segment( 145, 152, glyphTable, 135, codeRange18 );
	/**
	 * Seven codes, 130 to 136, take indexes 128 to 134. 128 + 7 = 135 starts codeRange19. Code 129
	 * lies between this range and codeRange21, in neither.
	 */
	static final Segment codeRange20 = new Segment( 130, 136, glyphTable, 128, codeRange19 );
	/**
	 * Covers only code 128, at index 127. codeRange22 stops at 126, so code 127 is in no segment,
	 * and glyph127 is reached from code 128, one more than its index.
	 */
	static final Segment codeRange21 = new Segment( 128, 128, glyphTable, 127, codeRange20 );
	/**
	 * Head of the chain: following each Segment's last argument visits codeRange21 down to
	 * codeRange1 and ends at null, with code ranges rising and never overlapping. Here code and
	 * index coincide for 0 to 126. Each Segment's start index equals the previous Segment's start
	 * plus that Segment's code count, for example 0 + 127 = 127 for codeRange21. This keeps the
	 * 192 indexes contiguous up to 191. Java rejects an initializer that names a static field
	 * declared below it, so a new Segment must be declared above any Segment that refers to it.
	 */
	static final Segment codeRange22 = new Segment( 0, 126, glyphTable, 0, codeRange21 );
	/**
	 * Takes codeRange22 as its only Segment argument, so every Segment, and through them
	 * glyphTable, is reachable from this field. The value 20, passed twice, equals the length of
	 * every twenty-value glyph array. It is declared after codeRange22 because its initializer
	 * names that field.
	 */
	static final Block metrics = new Block( 0, 20, 20, 1, 1, codeRange22, 16, 9, 12 );
}
