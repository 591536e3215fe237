package com.jalrilia.ttdesk;

/**
 * 
 * A Bitfield is a *set* of an integer's bits that can be set, and tested
 * at the same time.
 *
 */
class BitField
{
	private int bitField;
	BitField()
	{
		bitField = 0;
	}
	BitField(int bitField_p)
	{
		bitField = bitField_p;	
	}
	void setBit(int bit)
	{
		bitField |= bit;
	}
	void reset()
	{
		bitField = 0;			
	}
	boolean isBitSet(int bit)
	{
		return (bitField & bit) != 0;
	}
	boolean isAnyBitSet()
	{
		return bitField != 0;
	}
	int getValue()
	{
		return bitField;
	}
	public String toString()
	{
		return String.valueOf(bitField);
	}
}
