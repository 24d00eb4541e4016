/*
 * Native hunspell bindings: call init with the dictionary and affix file paths, then check words
 * with spell, suggest or test.
 */
package com.poc.spellchecker;

// The Java interface class for hunspell.

public class Hunspell {

  @Override
  public native void finalize();

  public native int init(String dict, String aff);

  public native int spell(String word);

  public native String[] suggest(String word,int flag);
  public static native int isSupport();
  public static native int isInit();
  public native String test(String text);
}
