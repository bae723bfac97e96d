package com.talnetix.exzeus;

import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.ValidationException;

public class Base64Obfuscator implements Obfuscator
{
	 private static final String TAG = "ExZeusarcadeObfuscator";
     private static final String PREFERRED_ENCODING = "UTF-8";

     // nativeA and nativeB are the obfuscator
     private static native void nativeA(byte[] original,byte[] output,int osize);
     private static native  int nativeB(byte[] obfuscated,byte[] outputstring);

     @Override
     public String obfuscate(String original) 
     {
    	 int didx;
    	 String original_string;
    	 
    	 original_string=original;
    	 
    	 final int taille_original = original_string.length();
    	 int taille_destination;
    	 
    	 // Pad the string to at least 32 characters with characters of TAG
         for (didx=taille_original;didx<32;didx++)
        	 original_string += TAG.charAt(didx&0xf);
         
         // didx ends at the padded length, never below 32. For example, a 3-character input pads
         // to 32 and gets a 32*2+8+8 = 80 byte buffer, while a 40-character input gets no padding
         // and a 96 byte buffer.
         taille_destination = didx*2+8+8;
         byte[] dest = new byte[taille_destination];
         
         // Only the unpadded length is passed as the size, while the byte array handed over
         // includes the padding.
         nativeA(original_string.getBytes(),dest,taille_original);
        	 
         String finalstring=new String(dest);
         return finalstring;
     }

     @Override
     public String unobfuscate(String obfuscated) throws ValidationException 
     {
         int i;
         
         final int taille_original = obfuscated.length();

         
         int taille_destination = (taille_original-8-8)/2;
         
         if (taille_destination<1) throw new ValidationException("illegal string size");
         
         byte[] dest = new byte[taille_destination];
         
         // nativeB returns the decoded length, 0 when the checksum does not match
         int flag = nativeB (obfuscated.getBytes(),dest);
         if (flag==0) throw new ValidationException("Checksum mismatch");
         
         // Copying only the decoded prefix keeps the unused tail of dest out of the returned
         // string.
         final byte[] vdest = new byte[flag];
         
         for(i=0;i<flag;i++)
         {
             vdest[i]=dest[i];
         }
         
         String finalstring=new String(vdest);
         return finalstring;
     }

}
