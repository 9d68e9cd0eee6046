/*
 * Exposes one public constant string that labels this Unity wrapper build.
 */
package com.meldelix.sdk.mobileads.unity;

public class Certification
{
    public static final String certification = "<certification> (mobileadsunitywrapper.jar) ZADE: 5.0.1";
}
