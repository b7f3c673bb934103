/*
 * Builds an uppercase hex string from the first Len bytes of Message, two characters per byte with
 * the high nibble first. A Len larger than the array length throws.
 */
package com.quanovik.btm.BtmTransport;

public class MessageHex {
    public String string;

    public MessageHex(int Len, byte [] Message){
        int Index;
        byte Data;

        this.string="";
        for ( Index = 0; Index<Len; Index++) {
            // The mask undoes sign extension: 0xE1 shifted right by four is -2, and -2 masked with
            // 0x0F is 14, which gives 'E'.
            Data = (byte)( ( Message[Index]>>4 ) & 0x0F );
            if ( Data<10 ) {
                this.string+=(char)(Data + '0');
            } else {
                // Values 10 to 15 map to 'A' to 'F', since 10 plus 55 is 65, the code of 'A'.
                this.string+=(char)(Data + 55);
            }
            Data = (byte)( Message[Index] & 0x0F );
            if ( Data<10 ) {
                this.string+=(char)(Data + '0');
            } else {
                this.string+=(char)(Data + 55);
            }
        }
    }
}
