package com.cyvatro.android.misc;

import java.security.SecureRandom;

public class TspGeneratePasswordSettings {

	private static final SecureRandom RANDOM = new SecureRandom();

	public int PasswordLength = 15;
	public boolean AZ = true; //obsahuje velka pismena A-Z?
	public boolean AZSmall = true; //obsahuje mala pismena a-z?
	public boolean Numerals = true; //obsahuje cisla?
	public boolean SpecialSymbols = false; //obsahuje specialni znaky (~!@#$%^&*)
	public String SpecialSymbolsStr = "~!@#$%^&*"; //jen v pripade, ze 'SpecialSymbols' je zapnuto//
	public boolean ExcludeSimilarSymbols = true; //maximalni pocet 'stejnych' symbolu za sebou = 1, pouzito kdekoliv
	private String NewPasswordStr = "";
	
	private boolean BaseSettingsSpecified(){
		return AZ || AZSmall || Numerals || (SpecialSymbols && !SpecialSymbolsStr.equals(""));
	}
	
	/**
	 * Returns a value in 0..ALength inclusive. Rounding gives the two end values half the weight
	 * of the inner ones: for ALength 3, 0 and 3 each come up 1/6 of the time and 1 and 2 each 1/3.
	 */
	private int Random(int ALength){
		return (int) Math.round(RANDOM.nextDouble() * ALength);
	}
	
	private void GenerateSymbol(String AllowedSymbols){
		char Ch = 0;
		String tmpStr;

		tmpStr = new String (NewPasswordStr);
		
		boolean bAnyUnused = !ExcludeSimilarSymbols;
		for (int k = 0; k < AllowedSymbols.length() && !bAnyUnused; k++)
			if (tmpStr.indexOf(AllowedSymbols.charAt(k)) == -1) bAnyUnused = true;
		int nTryCount = bAnyUnused ? 0 : 999999;
		// When every allowed symbol is already used, the loop makes a single draw. That drawn
		// symbol is appended anyway, even if it repeats.
		while (nTryCount < 1000000){	
			nTryCount++;
	
			// Passing length - 1 keeps the index inside the string. With a one-character string
			// the index is always 0.
			int Index = Random(AllowedSymbols.length() - 1);
			Ch = AllowedSymbols.charAt(Index);
			if (!ExcludeSimilarSymbols || tmpStr.indexOf(Ch) == -1) {
				break;
		     }
		}
		
		NewPasswordStr += Ch;
	}


	
	public String GeneratePassword(){
		if (!BaseSettingsSpecified()) return "";

		// The length is clamped to 4..99, and the clamped value is written back to the field.
		if(PasswordLength < 4)
			PasswordLength = 4;
	
		if(PasswordLength > 99)
			PasswordLength = 99;	
	 
	    //'ExcludeSimilarSymbols' vypnout, pokud je k dispozici mene znaku nez delka hesla//
	    int PossiblePasswordLength = 0;
	    if(AZ)
	    	PossiblePasswordLength += 26;

	    if(AZSmall)
	    	PossiblePasswordLength += 26;
	    if(Numerals)
	    	PossiblePasswordLength += 10;
	    
	    if(SpecialSymbols && SpecialSymbolsStr.length() > 0)
	    	PossiblePasswordLength += SpecialSymbolsStr.length();

		// If the enabled sets hold fewer distinct characters than the password length, repeats
		// cannot be avoided, so the no-repeat rule is switched off on the instance itself. This
		// change persists into later calls.
		if(PossiblePasswordLength < PasswordLength)
			ExcludeSimilarSymbols = false;
		
		//AllowedSymbolSets
		int AllowedSymbolSets = 0;		
		if(AZ) ++AllowedSymbolSets;		//'velka'
		if(AZSmall) ++AllowedSymbolSets; //'mala'
		if(Numerals) ++AllowedSymbolSets;	//'cisla'
	    if(SpecialSymbols) ++ AllowedSymbolSets; //'specialni znaky'		

	    //Pole s informaci, kolik znaku za sebou muze byt ze stejne sady 
		//{0=nikdo, 1 = velka, 2 = mala, 3 = cisla, 4 = specialni}
		int[] aMaxTogetherSymbolCount={0,0,0,0,0};

		if (AllowedSymbolSets > 1){
			if(AZ){
				if (AZSmall)
					aMaxTogetherSymbolCount[1] = 2;
				else
					aMaxTogetherSymbolCount[1] = 3;
			}
			if(AZSmall){
				if(AZ)
					aMaxTogetherSymbolCount[2] = 2;
				else
					aMaxTogetherSymbolCount[2] = 3;
			}
			
			if(Numerals)
				aMaxTogetherSymbolCount[3] = 1;
			if(SpecialSymbols)
				aMaxTogetherSymbolCount[4] = 1;				
			
			// For passwords of length 4 or less, letters may not repeat back to back from the same
			// case. This leaves room for the other sets to appear.
			if ((AZ || AZSmall)  &&  PasswordLength <= 4){
				if(aMaxTogetherSymbolCount[1] > 0)
					aMaxTogetherSymbolCount[1] = 1;
				if(aMaxTogetherSymbolCount[2] > 0)
					aMaxTogetherSymbolCount[2] = 1;
			}
				
		}

		int SymbolsSet;
		int NewSymbolSet; //0=nic, 1 = velka, 2 = mala, 3 = cisla, 4 = specialni
		int PredLastSymbolSet = 0; 
		int LastSymbolSet = 0;
		int LastSymbolCount = 0;
		NewPasswordStr = "";
		for(int i = 0; i < PasswordLength; ++i){
			while(true){
				MiscMethods.log("while true...");
				NewSymbolSet = 0; //pripad kdy 'Length(SpecialSymbolsStr) = 0'  a generuje se 'SpecialSymbols'

				int tmpRand;
				if(SpecialSymbolsStr.length() > 0)
					tmpRand = 6;					
				else
					tmpRand = 5;  //pripad kdy 'Length(SpecialSymbolsStr) = 0'
				
				// The draw yields 0..5, or 0..4 when SpecialSymbolsStr is empty. Values 0/4 map to
				// uppercase and 1/3 to lowercase, so letters are picked twice as often as digits.
				// A draw whose set is disabled leaves NewSymbolSet at 0 and the loop draws again.
				SymbolsSet = Random(tmpRand - 1);

				if(SymbolsSet == 0 || SymbolsSet == 4){
					if(AZ){									
						NewSymbolSet = 1;
					}
			
				}
				else if(SymbolsSet == 1 || SymbolsSet == 3){
					if(AZSmall){					
						NewSymbolSet = 2;
					}
				}		
				
				else if(SymbolsSet == 2){
					
					if(Numerals){	
						NewSymbolSet = 3;
					}
				}
				
				else if(SymbolsSet == 5){
					if(SpecialSymbols){					
						NewSymbolSet = 4;						
					}
				}
				
				
				
			
								
				if(NewSymbolSet != 0){

					if(NewSymbolSet != LastSymbolSet)	{
						
						// With three or more sets, an A-B-A alternation is rejected, so the new
						// set must differ from the one before the last.
						if(PredLastSymbolSet == NewSymbolSet && AllowedSymbolSets > 2){
							continue;
						}	
						PredLastSymbolSet = LastSymbolSet;
	  					LastSymbolSet = NewSymbolSet;
						LastSymbolCount = 1;			
					}
					else{
						// A limit of 0 means unlimited run length. This holds whenever only one
						// set is enabled.
						if (aMaxTogetherSymbolCount[NewSymbolSet] > 0			
							&&	LastSymbolCount >= aMaxTogetherSymbolCount[NewSymbolSet])
							continue; //na dalsi pruchod
	
						LastSymbolCount++;
					}

					if(NewSymbolSet == 1) GenerateSymbol("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
					else if(NewSymbolSet == 2) GenerateSymbol("abcdefghijklmnopqrstuvwxyz");
					else if(NewSymbolSet == 3) GenerateSymbol("0123456789");
					else if(NewSymbolSet == 4)  GenerateSymbol(SpecialSymbolsStr);
	
					
					break;
				}
			}//while					
	    }//(for) - genarace hesla //
		return NewPasswordStr;
	}
	
}
