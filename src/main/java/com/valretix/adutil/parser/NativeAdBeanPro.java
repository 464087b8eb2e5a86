package com.valretix.adutil.parser;

/** A native ad as the app binds it to its views. */
public class NativeAdBeanPro {
}
