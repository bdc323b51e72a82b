// Stand-in for MPAndroidChart's Legend: a legend that can be switched off; this stand-in draws none.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
