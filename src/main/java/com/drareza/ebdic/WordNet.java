/*
 * Provides word stemming and related-word lookup through one of two backends chosen at startup: a
 * local WordNet dictionary read with JWI, or an MDX spell dictionary plus Hunspell suggestions
 * reached through EBDic. init picks the backend and fills the shared static state (useMdd,
 * initial, mDict, mStemmer), and close releases it, so init must run before any lookup.
 * getStemWord splits phrases, rewrites pronouns and passes each token to getStemWord2, which
 * routes to the MDX lookup or to getStemWord3 and getStemWordPos. getRelativeWords either returns
 * Hunspell suggestions or gathers lemmas linked through WordNet derivation and pertainym pointers.
 */
package com.drareza.ebdic;

import com.drareza.webserver.IWebHttpServer;

import edu.mit.jwi.Dictionary;
import edu.mit.jwi.IDictionary;
import edu.mit.jwi.item.IIndexWord;
import edu.mit.jwi.item.IPointer;
import edu.mit.jwi.item.ISynset;
import edu.mit.jwi.item.ISynsetID;
import edu.mit.jwi.item.IWord;
import edu.mit.jwi.item.IWordID;
import edu.mit.jwi.item.POS;
import edu.mit.jwi.item.Pointer;
import edu.mit.jwi.morph.WordnetStemmer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WordNet {

	private static final String TAG = "WordNet";
	/**
	 * Becomes true only after a backend opened successfully, and is reset by close; isInit and the
	 * lookup methods test it.
	 */
	static boolean initial = false;
	/**
	 * Assigned only in the WordNet branch of init, and close uses whether it is null to tell which
	 * backend to release.
	 */
	static Dictionary mDict = null;
	/**
	 * Built over mDict once it opens; every findStems call in the stemming and related-word
	 * methods goes through it.
	 */
	static WordnetStemmer mStemmer = null;
	static boolean on_debug = false;
	/**
	 * While false, getStemWord3 and getStemWordPos take their early-return shortcuts instead of
	 * only the derivation lookup.
	 */
	static boolean log = false;
	/**
	 * Subfolder under the init path where a WordNet "dict" folder is looked for; its presence
	 * selects WordNet over the MDX backend.
	 */
	public static String stemdictdir = "stemdict";
	/**
	 * Overwritten by init from the folder check, so the value set before init does not decide the
	 * backend.
	 */
	static boolean useMdd = true;
	
	/**
	 * Joins all arguments with single spaces into one keyword, e.g. args "give" "up" give "give
	 * up", and prints its related words.
	 */
	public static void main(String[] args) {
		if (args.length > 0) {
			on_debug = true;
			useMdd = false;
			init(".");
			String keyword = "";
			for (int i =0; i< args.length ; i++) {
				keyword = keyword + args[i]+ " ";
			}
			keyword = keyword.trim();
			debug("keyword=" + keyword);
			boolean useRelative = true;
			if (useRelative) {
				String[] results = getRelativeWords(5, keyword);
				debug("keyword=" + keyword);
				for (int i =0 ; i< results.length; i++) {
					debug("results["+i+"]=" + results[i]);		
				}
			} else {
				// Stems each argument on its own, keeping the argument itself when no stem comes
				// back.
				String result ="";
				for (int i =0 ; i< args.length; i++) {
					String stem = getStemWord2(args[i]);
					debug("stem=" + stem);
					if (stem.length() > 0) {
						result += stem + " ";
					}else {
						result += args[i] +" ";					
					}
				}
				result = result.trim();
				debug("result="+result);		
			}
			close();
		} else {
			System.out.println("usage: prog word");
		}
	}
	
	static void debug(String msg) {
		if (on_debug) {
			System.out.println(msg); 			
		}
	}

	/**
	 * In MDX mode only the initial flag counts; in WordNet mode the dictionary object must also
	 * exist.
	 */
	public static boolean isInit() {
		return (useMdd && initial) || (!useMdd && mDict != null && initial); 
	}
	
	/**
	 * With path "." it checks "./stemdict/dict"; if that is missing it opens the first .MDX file
	 * EBDic.findFiles returns under "./spell" and counts it as ready only when initSpellDictMDD
	 * returns a positive value.
	 */
	public static void init(String path) {
	    File dicf= new File (path + "/" + stemdictdir +"/dict");
	    if (dicf.exists()) {
	    	useMdd = false;
	    } else {
	    	useMdd = true;
	    }
	    
	    if (useMdd) {
			if (!initial) {
				String[] suffixes = new String[]{".MDX"};
				
				File [] fmdds = EBDic.findFiles(path +"/" + "spell", suffixes);
				if (fmdds !=null && fmdds.length > 0 ) {
					int res = EBDic.initSpellDictMDD(fmdds[0].getAbsolutePath());
					if (res > 0)
						initial = true; 
				}
			}
		} else {
			// If open throws, initial stays false, so a later init call builds and opens a fresh
			// Dictionary.
			if (mDict == null || !initial) {
				mDict = new Dictionary(dicf);
			        try {
						mDict.open();
						mStemmer = new WordnetStemmer(mDict);
						initial = true;
					} catch (Exception e) {
						// dictionary stays uninitialized
					}
			}
			
		}
	}

	/**
	 * A null mDict marks MDX mode, so queued searches are stopped first and the spell dictionary
	 * is closed only while holding the web server lock, so the close cannot run inside a section
	 * that holds that lock; afterwards isInit returns false until init runs again.
	 */
	public static void close() {
	    if (initial) {
	    	if (mDict == null) {
	    		// stop all queued searches
	    		EBDic.StopSearchWord(0);
	    		synchronized (IWebHttpServer.lock) {
	    			EBDic.closeSpellDictMDD(); 	    			
				}
	    	}
	    	if (mDict != null)
	    		mDict.close();
			mDict = null;
			initial = false;
	    }
	}

	
	/**
	 * The keyword must have a verb entry; only its first sense is used, and each hypernym synset
	 * is printed as its id followed by its lemmas in braces, e.g. id{a, b}.
	 */
	public static void getHypernyms(IDictionary dict, String keyword) {
        IIndexWord idxWord = dict.getIndexWord(keyword, POS.VERB);

        IWordID wordID = idxWord.getWordIDs().get(0);
        IWord word = dict.getWord(wordID);
        ISynset synset = word.getSynset();
        List<ISynsetID> hypernyms = synset.getRelatedSynsets(Pointer.HYPERNYM);
        System.out.println(hypernyms);

        System.out.println("________");
        for (ISynsetID sid : hypernyms) {
          List<IWord> words = dict.getSynset(sid).getWords();
          System.out.println(words);
          System.out.print(sid + "{");
          for (Iterator<IWord> i = words.iterator(); i.hasNext();) {
            System.out.print(
                i.next().getLemma());
            if (i.hasNext()) {
              System.out.print(", ");
            }
          }
          System.out.println("}");
        }
	}

    // Maps pronouns to the generic forms used in WordNet phrases ("one's", "oneself");
    // object pronouns in the middle of a phrase are dropped.
    static String replaceOne(String key, int pos, int length)
    {
    	String[] ones = { "his", "her", "their", "its", "yours", "my", "ours"};
    	String[] oneself = { "himself", "herself", "itself", "yourself", "myself", "themselves", "ourselves", "yourselves"};
    	String[] onem = { "him", "her", "them", "it", "you", "me", "us"};    	
    	
    	// "her" is in both ones and onem, and because ones is checked first it always becomes
    	// "one's"; an object pronoun is kept at the first or last position, so in "take it easy"
    	// the "it" at pos 1 of 3 becomes empty, while null or empty keys come back unchanged.
    	if (key !=null && key.length() > 0) {
    		for (int i =0; i < ones.length ;i++) {
    			if (ones[i].equalsIgnoreCase(key)) {
    				key="one's";
    				return key;
    			}    			
    		}
    		for (int i =0; i < oneself.length ;i++) {
    			if (oneself[i].equalsIgnoreCase(key)) {
    				key="oneself";
    				return key;
    			}    			
    		}
    		for (int i =0; i < onem.length ;i++) {
    			if (onem[i].equalsIgnoreCase(key)) {
    				if (pos != length-1 && pos != 0 ) {
    					key="";
    				}
    				return key;
    			}    			
    		}
    	}
    	return key;
    }
    
    /**
     * True when at least one part of speech yields a stem; a part of speech whose lookup throws
     * counts as having none.
     */
    static boolean checkInWordNet(String keyword) 
    {
     
		int count = 0;
		for (POS pos :POS.values()) {
			try {
	    		List<String> res = mStemmer.findStems(keyword, pos);
	    		if (res.size() > 0) {
	    			count ++;
	    		}
			} catch (Exception e) {
				// ignore this part of speech
			}
    	}
		return (count > 0) ? true : false;
    }
    
	public static boolean useWordnetDB() {
		// Since the inner useMdd is always false once !useMdd holds, this is true only in WordNet
		// mode with an opened dictionary.
		return (!useMdd && (mDict!= null && initial || useMdd));
	}
	
	public static String[] getRelativeWords(int search_method, String keyword) {
		Set<String> result_list = new HashSet<String>();
		String[] results = {};
		// Outside a ready WordNet backend, Hunspell suggestions are the whole answer, and they may
		// be null.
		if ((useMdd || mDict == null || !initial) && EBDic.mHunspell != null) {
    		results = EBDic.getHunSpellSuggest(keyword, 0);
    		if (results == null) {
    			results = null;
    		}
			
    	} else {
    		// Non-ASCII keywords get null rather than an empty array, so callers must handle null.
    		if (!EBDic.isAllASCII(keyword)) {
    			results = null;
    		} else {
    			String root_keyword = getStemWord(keyword);
    			debug("root_keyword =" + root_keyword);
        		boolean bInWordNet = checkInWordNet(root_keyword);
				debug("bInWordNet =" + bInWordNet);
				String[] origin_set;
				// When the root differs and is known to WordNet, both words are kept and the
				// search runs on the root, e.g. "running" with root "run" gives origin_set ["run",
				// "running"].
				if (root_keyword != null && root_keyword.length() > 0 && !root_keyword.equalsIgnoreCase(keyword) && bInWordNet) {
					origin_set = new String[2];
	    			origin_set[0] = root_keyword;
	    			origin_set[1] = keyword;
	    			keyword = root_keyword;
				} else {
					origin_set = new String[1];
	    			origin_set[0] = keyword;					
				}

	    		debug("------------------------------");
				debug("keyword =" + keyword);
	    		// For every part of speech, each sense of the first stem's index word adds lemmas
	    		// reached by the derived-from-adjective, derivationally-related or pertainym
	    		// pointers, skipping any that equal an origin word ignoring case, while the
	    		// HashSet drops duplicates across senses and parts of speech.
	    		for (POS pos :POS.values()) {
	    			try {
	    				
	    				List<String> res = mStemmer.findStems(keyword, pos);
	    				if (res.size() > 0) {
	    					debug("[getStemWordPos] res.get(0)=" + res.get(0) + ", pos=" + pos);
	    					debug("<<" + pos.toString() + ">>" + res);
	    					IIndexWord idxWord = mDict.getIndexWord(res.get(0), pos);
	    					if (idxWord != null && idxWord.getWordIDs() != null && idxWord.getWordIDs().size() > 0 ) {
	    						for (int idx = 0; idx < idxWord.getWordIDs().size(); idx++) {
			    					IWordID wordID = idxWord.getWordIDs().get(idx);
			    					IWord word = mDict.getWord(wordID);
			    					Map<IPointer,List<IWordID>> words = word.getRelatedMap();
			    					for (IPointer ptr : words.keySet()) {
			    						if (ptr == Pointer.DERIVED_FROM_ADJ || ptr == Pointer.DERIVATIONALLY_RELATED 
			    								|| ptr == Pointer.PERTAINYM) {
				    						List<IWordID> wws = words.get(ptr);
				    						debug("[getStemWordPos] ptr=" + ptr);
				    						for (int j = 0; j < wws.size(); j++) {
				    							IWord word3 = mDict.getWord(wws.get(j)); 
					    						debug("[getStemWordPos] wws["+j+"]=" + word3.getLemma());
					    						
					    						
				    							boolean inOriginSet = false;
				    							for (int k = 0; k < origin_set.length; k++) {
				    		    					if (word3.getLemma().equalsIgnoreCase(origin_set[k])) {
				    		    						inOriginSet = true;
				    		    						break;
				    		    					}
				    		    				}
				    							if (!inOriginSet) {
					    							result_list.add(word3.getLemma());
				    							}
					    					}
				    								
			    						}
			    					}								
	    						}
	    					}
	    				}
					} catch (Exception e) {
	    				// A failing part of speech is skipped, and lemmas found under the others
	    				// are kept.
	    				debug("no this POs:" + pos);
					}
	        	}
	    		// The sorted related lemmas follow the origin words, e.g. origin ["run",
	    		// "running"] plus {"runner"} gives ["run", "running", "runner"].
	    		List<String> sortedList = new ArrayList<String>(result_list);
	    		Collections.sort(sortedList);
	    		
	    		results = new String[sortedList.size() + origin_set.length];
				for (int i = 0; i < origin_set.length; i++) {
					results[i] = origin_set[i];
				}

				int count = 0;
				for (int i = origin_set.length; i < results.length;i++) {
					results[i] = sortedList.get(count++);
				}
				
				if (EBDic.mHunspell != null) {
					// If nothing beyond the keyword itself was found and it is a single word,
					// non-null Hunspell suggestions replace the result.
					if (results.length == 1 && results[0].equals(keyword)) {
						if (keyword.split(" ").length <= 1) {
				    		String[] suggest_results = EBDic.getHunSpellSuggest(keyword, 0);
				    		if (suggest_results != null) {
				    			return suggest_results;
				    		}
						}
					}
		    	}
    		}
    	}
		return results;
	}
	
	/**
	 * Returns "" when no backend is ready or the stem equals the input, so "" means no different
	 * stem; in a phrase each token is pronoun-mapped, otherwise stemmed, otherwise kept, and
	 * tokens mapped to "" are dropped.
	 */
	public static String getStemWord(String keyword) {
		if (!isInit()) {
			return "";
		}
		String result = "";
		String result1 = "";
		String[] keywords = keyword.split(" ");
		
		if (keywords.length > 1) {
			for (int i = 0; i < keywords.length; i++) {
				String rkey = replaceOne(keywords[i], i, keywords.length);
				String s;
				if (!rkey.equalsIgnoreCase(keywords[i])) {
					s = rkey;
				} else {
					s = getStemWord2(keywords[i]).trim();
					if (s.length() <= 0) {
						s = keywords[i];
					}
				}
				if (s.length() > 0) {
					result1 += s+" ";
				}
			}
			result1 = result1.trim();
			if (result1.equals(keyword)) {
				result = "";
			} else {
				result = result1;
			}
			return result;			
		} else {
			result = getStemWord2(keyword);
			if (result.equals(keyword)) {
				result = "";
			}
		}
		return result;
	}

	public static String getStemWord2(String keyword) {
		// Routes the single token to the MDX lookup or to the WordNet stemmer, depending on the
		// backend init chose.
		return (useMdd == true) ? EBDic.getSpellDictMDD(keyword) : getStemWord3(keyword);
	}
	/**
	 * Parts of speech are tried in JWI enum order (noun 1, verb 2, adjective 3, adverb 4), so a
	 * noun stem wins first; with log false a noun, adjective or adverb stem differing from the
	 * keyword is returned at once, and a verb stem is returned unless the keyword ends in "ness"
	 * or equals the stem plus "s".
	 */
	public static String getStemWord3(String keyword) 
	{
		String result = "";
		try {
    		for (POS pos :POS.values()) {
    			try {
		    		List<String> res = mStemmer.findStems(keyword, pos);
		    		if (res.size() > 0) {
		    			debug("[getStemWordPos] res.get(0)=" + res.get(0) + ", pos=" + pos);
		    			
		    			if (!log) {
			
			    			if (pos.getNumber() == 3 && !res.get(0).equals(keyword)) {
			    				result = res.get(0);
		   				    		return result;
			
			    			}			
			    			if (pos.getNumber() == 4 && !res.get(0).equals(keyword)) {
			    				result = res.get(0);
		   				    		return result;
			
			    			}			
			    			if (pos.getNumber() == 2 && !keyword.endsWith("ness") && 
			    					!keyword.equals(res.get(0) + "s")) {
			    				result = res.get(0);
		   				    		return result;
			
			    			}
			    			if (pos.getNumber() == 1 && !res.get(0).equals(keyword)) {
			    				result = res.get(0);
		   				    		return result;
			
			    			}
		    			}
		    			debug("<<" + pos.toString() + ">>" + res);
		    			// Without a shortcut, the derivational root of the stem is tried, and only
		    			// a non-empty answer stops the loop, so "" comes back when every part of
		    			// speech fails.
		    			result = getStemWordPos(mDict, res.get(0), pos);
		    			debug("[getStemWordPos] result=" + result);
		    			if (result.length() > 0) {
		    				return result;
		    			}
		    		}
    			} catch (Exception e) {
    				debug("no this POs:" + pos);
    			}
    		}
			
		} catch (Exception e) {
			debug("error");
		}
		return result;
	}
	
    /**
     * Uses only the first sense and scans its pointer map in the map's iteration order, returning
     * the first derived-from-adjective lemma, or for nouns (number 1) the first derivationally
     * related lemma; s is never changed, so no match gives "".
     */
    public static String getStemWordPos(IDictionary dict, String keyword, POS pos)
    {
        IIndexWord idxWord = dict.getIndexWord(keyword, pos);
        if (idxWord != null && idxWord.getWordIDs() != null && idxWord.getWordIDs().size() >0) {
	        IWordID wordID = idxWord.getWordIDs().get(0);
	        IWord word = dict.getWord(wordID);
	        String s = "";
	
	        Map<IPointer,List<IWordID>> words = word.getRelatedMap();
			for (IPointer ptr : words.keySet()) {
				List<IWordID> wws = words.get(ptr);
				debug("[getStemWordPos] ptr=" + ptr);
				
				if (!log) {
					if (ptr == Pointer.DERIVED_FROM_ADJ && wws.size() > 0) {
						IWord word3 = dict.getWord(wws.get(0)); 
						return word3.getLemma();
					}
					if (ptr == Pointer.DERIVATIONALLY_RELATED && pos.getNumber() == 1  && wws.size() > 0) {
						IWord word3 = dict.getWord(wws.get(0)); 
						// skip adjective satellites that are not a prefix of the keyword
						if (word3.getSenseKey()!= null && word3.getSenseKey().getSynsetType() == 5 && 
								!keyword.startsWith(word3.getLemma())) {
						} else {
							return word3.getLemma();						
						}
					}
				}
			}			
			debug("");
	    	return s;
        } else {
        	return "";
        }
	}

	/**
	 * Prints each pointer type of the first sense as "pointer: a, b", one line per pointer, and
	 * prints nothing when the keyword has no index entry for that part of speech.
	 */
	public static void getDetails(IDictionary dict, String keyword, POS pos) 
	{
        IIndexWord idxWord = dict.getIndexWord(keyword, pos);
        if (idxWord != null  && idxWord.getWordIDs()!= null && idxWord.getWordIDs().size() > 0 ) {
	        IWordID wordID = idxWord.getWordIDs().get(0);
	        IWord word = dict.getWord(wordID);
			Map<IPointer,List<IWordID>> words = word.getRelatedMap();
			for (IPointer ptr : words.keySet()) {
				List<IWordID> wws = words.get(ptr);
				System.out.print(ptr + ": ");
				for (int i = 0; i < wws.size(); i++) {
					IWord word2 = dict.getWord(wws.get(i)); 
					System.out.print(word2.getLemma());
					if (i != wws.size()-1) {
						System.out.print(", ");
					}
		    	}
				System.out.println("");
			}
			System.out.println("");
        }
	}
    

}
