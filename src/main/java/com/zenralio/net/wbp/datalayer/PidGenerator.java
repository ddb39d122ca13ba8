/*
 * Hands out ids from 1 to maxValue in a cycle, synchronized on the instance; with maxValue 3,
 * calls return 1, 2, 3, 1.
 */
package com.zenralio.net.wbp.datalayer;

public class PidGenerator {
	private int id = 0; // 消息编号数，从1开始计数
	private int maxValue;
	public PidGenerator(int maxValue){
		this.maxValue = maxValue;
	}
	public int getId(){
		synchronized (this) {
			id++;
			if(id > this.maxValue || id < 0){
				id = 1;
			}
			return id;
		}		
	}
}
