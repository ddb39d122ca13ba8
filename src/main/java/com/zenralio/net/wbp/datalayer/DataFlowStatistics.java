/*
 * Keeps timestamped byte counts for upload and download and turns them into a rate over a sliding
 * three-second window. Each update call appends a DataItem stamped with the current time. Each
 * read prunes older items, sums the rest and converts the sum to kilobits per second. Each list is
 * locked on itself, so the two directions never block each other, and items are dropped only when
 * the matching read runs.
 */
package com.zenralio.net.wbp.datalayer;

import java.util.ArrayList;
import java.util.Iterator;

public class DataFlowStatistics {
	public ArrayList<DataItem> uploadList = null;
	public ArrayList<DataItem> downloadList = null;
	
	public static class DataItem{
		private long time;
		private int length;
		public DataItem(int len){
			this.length = len;
			this.time = System.currentTimeMillis();
		}
		
		public long getTime(){
			return this.time;
		}
		
		public int getDataLength(){
			return this.length;
		}
	}
	
	/**
	 * Window length in milliseconds; the reads divide by time / 1000 in integer arithmetic, so
	 * 3000 becomes a divisor of 3.
	 */
	private int time = 3 * 1000 ;
	
	public DataFlowStatistics(){
		this.uploadList = new ArrayList<DataItem>();
		this.downloadList = new ArrayList<DataItem>();
	}
	
	public void updateUploadData(int len){
		synchronized (this.uploadList) {
			this.uploadList.add(new DataItem(len));			
		}
	}
	
	public void updateDownloadData(int len){
		synchronized (this.downloadList) {
			this.downloadList.add(new DataItem(len));
		}
	}
	
	/**
	 * Example: items of 1024, 2048 and 3072 bytes inside the window sum to 6144, so the rate is
	 * 6144 / 3 = 2048 bytes/s, and 2048 * 8 / 1024 = 16 kb/s.
	 */
	public double getUploadDataFlow(){
		long currentTime = System.currentTimeMillis();
		long beginTime = currentTime - time;
		double totalLength = 0; 
		synchronized (this.uploadList) {
			Iterator<DataItem> it = this.uploadList.iterator();
			while(it.hasNext()){
				DataItem item = it.next();
				if(item.getTime() < beginTime){
					it.remove();
				}else{
					totalLength += item.getDataLength();
				}
			}
			totalLength = totalLength / (time / 1000);
			totalLength = totalLength * 8 / 1024;
			return totalLength;
		}
	}
	
	public double getDownloadDataFlow(){
		long currentTime = System.currentTimeMillis();
		long beginTime = currentTime - time;
		double totalLength = 0; 
		synchronized (this.downloadList) {
			Iterator<DataItem> it = this.downloadList.iterator();
			while(it.hasNext()){
				DataItem item = it.next();
				if(item.getTime() < beginTime){
					it.remove();
				}else{
					totalLength += item.getDataLength();
				}
			}
			totalLength = totalLength / (time / 1000); //单位为byte/s
			totalLength = totalLength * 8 / 1024; //单位为kb/s
			return totalLength;
		}
	}
}
