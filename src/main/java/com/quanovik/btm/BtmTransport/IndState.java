package com.quanovik.btm.BtmTransport;

public class IndState {
	// тактика шифенкатора, простое - все запаздвания по умолчанию
	public int Tactics=0;
	// тип шифентакторной части сообщения, используется только для тактики
	public int ShType=0;
	public int LogicState=0;
	public int PhysState=0;
	public int IndShNumber=0;
	public boolean UpdateFlag=false;
	/**
	 * Selected entries go into the next SN/VZ command. A UA clears them.
	 */
	public boolean Select=false;
}
