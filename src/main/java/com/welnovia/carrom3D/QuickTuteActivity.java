package com.welnovia.carrom3D;

// The quick tutorial: the TuteActivity, started at its last step (the quick one).
public class QuickTuteActivity extends TuteActivity {
}
