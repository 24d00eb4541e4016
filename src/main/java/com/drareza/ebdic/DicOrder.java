/*
 * Serializable holder for a named, timestamped dictionary order made of four lists: selections,
 * types, dics and infos. Each list has a getter that returns it as a comma-joined string and a
 * String setter that splits such text back. The round trip holds only for entries without commas.
 */
package com.drareza.ebdic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class DicOrder implements Serializable{
	private static final long serialVersionUID = 1L;
	private String name;
	/**
	 * Defaults to the moment the object is created.
	 */
	private Date date = new Date();
	private ArrayList<Boolean> selections = new ArrayList<Boolean>();
	private ArrayList<Integer> types = new ArrayList<Integer>();
	private ArrayList<String> dics = new ArrayList<String>();
	private ArrayList<String> infos = new ArrayList<String>();
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Date getDate() {
		return date;
	}
	/**
	 * The text is parsed as milliseconds, and any parse failure falls back to the current time.
	 * For example, "abc" gives now.
	 */
	public void setDate(String date) {
		long ms = new Date().getTime();
		try{
			ms = Long.parseLong(date);
		}catch( Exception e ){
			
		}
		
		this.date  = new Date(ms);
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public ArrayList<Boolean> getSelections() {
		return selections;
	}
	/**
	 * Joins with commas and no trailing separator: [true, false] gives "true,false", and an empty
	 * list gives "".
	 */
	public String getSelectionsString(){
		StringBuilder res = new StringBuilder();
		
		for(int i=0;i<selections.size();i++){
			if( i == 0 ){
				res.append(selections.get(i));
			}else{
				res.append(","+String.valueOf(selections.get(i)));
			}
		}
		return res.toString();
	}
	public ArrayList<Integer> getTypes() {
		return types;
	}
	public String getTypesString(){
		StringBuilder res = new StringBuilder();
		for(int i=0;i<types.size();i++){
			if( i == 0 ){
				res.append(types.get(i));
			}else{
				res.append(","+String.valueOf(types.get(i)));
			}
		}
		return res.toString();
	}
	public ArrayList<String> getInfos() {
		return infos;
	}
	public String getInfosString(){
		StringBuilder res = new StringBuilder();
		for(int i=0;i<infos.size();i++){
			if( i == 0 ){
				res.append(infos.get(i));
			}else{
				res.append(","+infos.get(i));
			}
		}
		return res.toString();
	}
	public ArrayList<String> getDics() {
		return dics;
	}
	public String getDicsString(){
		StringBuilder res = new StringBuilder();
		for(int i=0;i<dics.size();i++){
			if( i == 0 ){
				res.append(dics.get(i));
			}else{
				res.append(","+dics.get(i));
			}
		}
		return res.toString();
	}
	/**
	 * Appends to the existing list rather than replacing it, so calling it twice doubles the
	 * entries. Any token other than exactly "true" becomes false, and "" yields a single false
	 * because split returns one empty token.
	 */
	public void setSelections(String selections) {
		String[] dic_select_list=selections.split(",");
		for( int i=0;i<dic_select_list.length;i++){
			if( dic_select_list[i].compareTo("true") == 0 ){
				this.selections.add(true);
			}else{
				this.selections.add(false);
			}
		}
	}
	/**
	 * Stores the caller's list itself, so later changes by either side are shared.
	 */
	public void setSelections(ArrayList<Boolean> selections) {
		this.selections = selections;
	}
	/**
	 * A non-numeric token, including the single empty token from "", throws NumberFormatException;
	 * entries parsed before it stay appended.
	 */
	public void setTypes(String types) {
		String[] dic_type_list=types.split(",");
		for( int i=0;i<dic_type_list.length;i++){
			this.types.add(Integer.parseInt(dic_type_list[i]));
		}
	}
	public void setTypes(ArrayList<Integer> types) {
		this.types = types;
	}
	/**
	 * An info containing a comma comes back as several entries, and "" adds one empty entry.
	 */
	public void setInfos(String infos) {
		String[] infos_list=infos.split(",");
		for( int i=0;i<infos_list.length;i++){
			this.infos.add(infos_list[i]);
		}
	}
	public void setInfos(ArrayList<String> infos) {
		this.infos = infos;
	}
	public void setDics(String dics) {
		String[] dics_list=dics.split(",");
		for( int i=0;i<dics_list.length;i++){
			this.dics.add(dics_list[i]);
		}
	}
	public void setDics(ArrayList<String> dics) {
		this.dics = dics;
	}
	
	
}
