/*
 * Holds four IndState slots, each created with zero physical state, logic state, type and tactics
 * and not selected, so no slot is null.
 */
package com.quanovik.btm.BtmTransport;

public class Ind4State {
	public IndState[] State;
	public Ind4State(){
		State = new IndState[4];
        int ShIndex;
        for ( ShIndex = 0; ShIndex < 4; ShIndex++ ) {
            State[ShIndex] = new IndState();
            State[ShIndex].PhysState=0;
            State[ShIndex].LogicState=0;
            State[ShIndex].Select=false;
            State[ShIndex].ShType=0;
            State[ShIndex].Tactics=0;}
	}
}
