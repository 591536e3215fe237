package com.jalrilia.ttdesk;

/**
 * This is just the common elements of byte processing,
 * used by several classes...
 * 
 *
 */
class ByteData
{
    protected byte[] data;
    
    byte getByteAt(int offset)
    {
    	if (offset < 0 || offset >= data.length) {
    		return 0;
    	}
    	return data[offset];
    }

    int getIntegerAt(int offset, int size)
    {
    	int value = getByteAt(offset);
    	for (int i = 1; i < size; i++)
    	{
    		value = (value << 8) + (getByteAt(offset + i) & 0xff);
    	}
    	return value;
    }

    // reads 4 bytes as an unsigned big-endian value
    long getLongIntAt(int offset)
    {
    	long value = getByteAt(offset) & 0xff;
    	for (int i = 1; i < 4; i++)
    	{
    		value = (value << 8) + (getByteAt(offset + i) & 0xffL);
    	}
    	return value;
    }

    String getStringAt(int offset) {
    	StringBuffer buf = new StringBuffer();
    	byte b = getByteAt(offset);
    	int len = 0;
    	while (b != 0) {
    		buf.append((char) (b & 0xff));
    		len++;
    		b = getByteAt(offset+len);
    	}
    	return buf.toString();
    }
}
