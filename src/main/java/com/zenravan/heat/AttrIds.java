package com.zenravan.heat;

import com.zenravan.heat.full.R;

public class AttrIds {
    public static class StyleableAttrs {
        public static final int[] synth = R.styleable.synth;
    }
}
