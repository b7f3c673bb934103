/*
 * Holds eight IndState slots, each created with zero physical state, logic state, type and tactics
 * and not selected, so no slot is null.
 */
package com.quanovik.btm.BtmTransport;

public class Ind8State {
	public IndState[] State;
	public Ind8State(){
		State = new IndState[8];
        int ShIndex;
        for ( ShIndex = 0; ShIndex < 8; ShIndex++ ) {
            State[ShIndex] = new IndState();
            State[ShIndex].PhysState=0;
            State[ShIndex].LogicState=0;
            State[ShIndex].Select=false;
            State[ShIndex].ShType=0;
            State[ShIndex].Tactics=0;}
	}
}
