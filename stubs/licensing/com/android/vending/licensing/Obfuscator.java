// Stand-in for the licence library's Obfuscator (not served by any registry).
package com.android.vending.licensing;

public interface Obfuscator
{
	String obfuscate(String original);

	String unobfuscate(String obfuscated) throws ValidationException;
}
