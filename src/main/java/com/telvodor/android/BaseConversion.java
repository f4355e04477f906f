package com.telvodor.android;

/**
 * Converts a non-negative long to a string in any base from 2 to 62. Call bDecimalToBase and read
 * getResult only when it returns true.
 */
public class BaseConversion {

//	Converts decimals to bases up to base 62

	String sResult;
	/**
	 * The index is the digit value, so the order 0-9, A-Z, a-z must not change.
	 */
	String[] sBaseChars = new String[62];


	public BaseConversion(){

//		set up the base character array
		sBaseChars[0] = "0";
		sBaseChars[1] = "1";
		sBaseChars[2] = "2";
		sBaseChars[3] = "3";
		sBaseChars[4] = "4";
		sBaseChars[5] = "5";
		sBaseChars[6] = "6";
		sBaseChars[7] = "7";
		sBaseChars[8] = "8";
		sBaseChars[9] = "9";
		sBaseChars[10] = "A";
		sBaseChars[11] = "B";
		sBaseChars[12] = "C";
		sBaseChars[13] = "D";
		sBaseChars[14] = "E";
		sBaseChars[15] = "F";
		sBaseChars[16] = "G";
		sBaseChars[17] = "H";
		sBaseChars[18] = "I";
		sBaseChars[19] = "J";
		sBaseChars[20] = "K";
		sBaseChars[21] = "L";
		sBaseChars[22] = "M";
		sBaseChars[23] = "N";
		sBaseChars[24] = "O";
		sBaseChars[25] = "P";
		sBaseChars[26] = "Q";
		sBaseChars[27] = "R";
		sBaseChars[28] = "S";
		sBaseChars[29] = "T";
		sBaseChars[30] = "U";
		sBaseChars[31] = "V";
		sBaseChars[32] = "W";
		sBaseChars[33] = "X";
		sBaseChars[34] = "Y";
		sBaseChars[35] = "Z";

		//lowercase letters
		sBaseChars[36] = "a";
		sBaseChars[37] = "b";
		sBaseChars[38] = "c";
		sBaseChars[39] = "d";
		sBaseChars[40] = "e";
		sBaseChars[41] = "f";
		sBaseChars[42] = "g";
		sBaseChars[43] = "h";
		sBaseChars[44] = "i";
		sBaseChars[45] = "j";
		sBaseChars[46] = "k";
		sBaseChars[47] = "l";
		sBaseChars[48] = "m";
		sBaseChars[49] = "n";
		sBaseChars[50] = "o";
		sBaseChars[51] = "p";
		sBaseChars[52] = "q";
		sBaseChars[53] = "r";
		sBaseChars[54] = "s";
		sBaseChars[55] = "t";
		sBaseChars[56] = "u";
		sBaseChars[57] = "v";
		sBaseChars[58] = "w";
		sBaseChars[59] = "x";
		sBaseChars[60] = "y";
		sBaseChars[61] = "z";

	}


	//
	//Function to convert decimals to other bases
	//
	public boolean bDecimalToBase(long sInputNumber, int baseNo){

		//incredibly convoluted way to convert the decimal value to the appropriate character base
		//valid from decimal (base 10) 2 to Base 62

		try{
			// Cleared first, so a failed call leaves an empty result.
			sResult = "";

			if (!Globals.isNumeric(String.valueOf(sInputNumber))) {
				return false;
			}

			long vInputNumber = sInputNumber;	//place holder for decimal val

			//check the base is withing range
			if ((baseNo < 2) || (baseNo > 62)){
				return false;
			}


			if (vInputNumber >= 0){

				int nPower = -1; //will be incremented
				//determine how many places we are going to have to workout
				do {
					// Stops at the smallest power whose value exceeds the input, which is the
					// digit count. For 255 in base 16, 16^2 = 256 > 255 gives two digits, "FF".
					nPower++;
				} while (Math.pow(baseNo, nPower) <= vInputNumber);

				//workout the power of each base position
				double amountLeft = (double) vInputNumber;
				while (amountLeft >= 0.00000000001) {
					nPower--;
					if (nPower == -1){
						//also add a character marker to sResult
						sResult = sResult + ".";
					}

					//determine the # of times that we get go into it
					int temp = (int) (amountLeft / Math.pow(baseNo, nPower));

					if (temp == baseNo){
						//we should never have a number greater than the base
						sResult = sResult + sBaseChars[0];
					}
					else{
						sResult = sResult + sBaseChars[temp];
					}

					// The loop ends once the remainder reaches zero, so trailing zero digits are
					// not written here.
					amountLeft = amountLeft - temp * Math.pow(baseNo, nPower);
				} //amount left is greater than 0.00000000001
				//exiting the while loop for the below reasons:
				//1.  amount left gets so small that it is no longer divisible by the reducing power number

				//need to ensure there are enough 0s in the sResult to represent the power even if there
				//is no contribution to the base as a result.
				//non final nPowers are ignored as they have already been acounted for in the sResult construction
				while (nPower  > 0){
					sResult = sResult + "0";
					nPower--;
				}



				if (sResult.equals("")) {
					sResult = sBaseChars[0];
				}

			}
			else{
				return false;
			}

			return true;

		} catch (Exception e) {
	        e.printStackTrace();
	    }
    
    return false;
		
	}//bDecimalToBase


	public  String getResult (){
		return sResult;

	}

}//public class BaseConversion
