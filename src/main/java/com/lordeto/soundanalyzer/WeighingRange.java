/*
 * Turns a linear power spectrum, with bins spaced stepFreq apart, into 30 band levels in dB or
 * into weighted per-bin dB values. A weighting curve plus the user calibration becomes one linear
 * gain per band centre, and the gain for each bin is interpolated between centres. Each call
 * smooths band and total levels toward the new values by timeCoeff and tracks the loudest bin.
 * Call setStepFreq before setCorrectionTime, because timeCoeff is derived from stepFreq only when
 * the correction time is set.
 */
package com.lordeto.soundanalyzer;

 public  class WeighingRange {
	public static final int NUMBER_LINE = 30;
	public static final float FREQUENCY_LINE[]={25 , 31.5f , 40 , 50 , 63 , 80 , 100 , 125 ,160 ,200 , 250 , 315 , 400 , 500 , 630 , 800 ,
		1000 , 1250 , 1600 , 2000 , 2500 , 3150 , 4000 , 5000 , 6300 , 8000 , 10000 , 12500 , 16000 , 20000};
	/**
	 * These are 31 band edges for the 30 centres, so band k spans FREQUENCY_LIMIT_LINE[k] to
	 * FREQUENCY_LIMIT_LINE[k+1].
	 */
	public static final float FREQUENCY_LIMIT_LINE[]={22.4f ,28.1f ,35.5f ,44.7f ,56.1f ,71.0f ,89.0f ,112.0f ,141.0f ,179.0f ,224.0f ,281.0f ,
		355.0f ,447.0f ,561.0f ,710.0f ,895.0f ,1120.0f ,1410.0f ,1790.0f ,2240.0f ,2810.0f ,3550.0f ,4470.0f ,5610.0f , 7100.0f , 8950.0f , 
		11200.0f, 14100.0f, 17900.0f,  22400.0f};
	/**
	 * These are dB offsets, one per entry of FREQUENCY_LINE, and setWeighingType adds them to
	 * userCoeff.
	 */
	public static final float A_WEIGHT_COEFF[]={-44.7f, -39.4f, -34.6f, -30.2f, -26.2f, -22.5f, -19.1f, -16.1f, -13.4f, -10.9f, -8.6f, -6.6f, -4.8f, -3.2f, -1.9f,
		-0.8f,  0.0f,  0.6f,  1.0f, 1.2f, 1.3f , 1.2f,  1.0f,  0.5f, -0.1f, -1.1f, -2.5f,
	-4.3f, -6.6f, -9.3f};
	public static final float C_WEIGHT_COEFF[]={-4.4f, -3.0f, -2.0f, -1.3f, -0.8f, -0.5f, -0.3f, -0.2f, -0.1f, 0.0f,  0f, 0f, 0f, 0f, 0f,
		0f,  0f, 0f, -0.1f,-0.2f, -0.3f,-0.5f,-0.8f,-1.3f, -2.0f, -3.0f, -4.4f, -6.2f,
		-8.5f	, -11.2f	};
	public static final float ITUR468_WEIGHT_COEFF[]={-31.9f ,-29.9f ,-27.8f ,-25.9f ,-23.9f ,-21.8f ,-19.9f ,-18.0f ,-15.8f ,-13.9f ,-11.9f ,
		-9.9f ,-7.9f ,-5.9f ,-4.0f ,-1.9f ,0f ,1.8f ,3.8f ,5.6f ,7.3f ,8.9f ,10.5f ,11.7f ,12.2f ,11.3f , 8.1f , -0.1f, 
		-11.7f,-22.2f	};
	public enum CorrectionTime {F_CORRECTION, S_CORRECTION}
    public enum WeighingType {A_WEIGHING, C_WEIGHING, ITUR468_WEIGHING, Z_WEIGHING}
    
	private float maxLevel;
	private float maxLevelFrequency;
	private float totalLevel;
	private float totalLevelMax;
	private float totalLevelMin;
	private float userCoeff[]=new float[NUMBER_LINE];
	private float resultCoeff[]=new float[NUMBER_LINE];
	private float resultSpectrum[]=new float[NUMBER_LINE];
	private WeighingType weighingType=WeighingType.Z_WEIGHING;
	private CorrectionTime correctionTime=CorrectionTime.F_CORRECTION;
	/**
	 * Each update moves a level by (new - old) / timeCoeff, so 1 replaces the old value and 2
	 * moves it halfway.
	 */
	private float timeCoeff=1.344085917f;
	/**
	 * Counts spectra since resetValue, and min/max tracking and drawing wait until it exceeds
	 * 2*stepFreq.
	 */
	private int drawPermission=0; 
	private float stepFreq=1;

	public WeighingRange(){ 
		resetUserCalibration(); 
		resetValue();
	}
		
	/**
	 * With stepFreq 16, S gives timeCoeff 16 and F gives 2, and a later setStepFreq leaves
	 * timeCoeff unchanged.
	 */
	public void setCorrectionTime(CorrectionTime receivedCorrectionTime){ 
		correctionTime=receivedCorrectionTime;
		if (correctionTime==CorrectionTime.S_CORRECTION) timeCoeff=1f*stepFreq;
			else if (correctionTime==CorrectionTime.F_CORRECTION) timeCoeff=0.125f*stepFreq;
				else timeCoeff=1f;
	}
	public CorrectionTime getCorrectionTime(){ return correctionTime; }
	
	public void setWeighingType(WeighingType receivedWeighingType){
		weighingType=receivedWeighingType;
		// Converts the summed dB offset to a power gain: A weighting at 1000 Hz (index 16) with no
		// calibration gives 10^0 = 1.
		if (weighingType==WeighingType.A_WEIGHING)
			for (int i=0; i<NUMBER_LINE; i++) resultCoeff[i]=(float)Math.pow(10, ((userCoeff[i]+A_WEIGHT_COEFF[i])/10f) );
		else if (weighingType==WeighingType.C_WEIGHING)
			for (int i=0; i<NUMBER_LINE; i++) resultCoeff[i]=(float)Math.pow(10,  ((userCoeff[i]+C_WEIGHT_COEFF[i])/10f) );
		else if (weighingType==WeighingType.ITUR468_WEIGHING)
			for (int i=0; i<NUMBER_LINE; i++) resultCoeff[i]=(float)Math.pow(10, ((userCoeff[i]+ITUR468_WEIGHT_COEFF[i])/10f) );
		else if (weighingType==WeighingType.Z_WEIGHING)
			for (int i=0; i<NUMBER_LINE; i++) resultCoeff[i]=(float)Math.pow(10, (userCoeff[i]/10f) );
	}
	public WeighingType getWeighingType(){ return weighingType; }
	
	/**
	 * Takes newData[i] as the power at i*stepFreq and returns the same internal resultSpectrum
	 * array on every call.
	 */
	public float[] putNewData(float[] newData){
		drawPermission++;
		float level=0, correctionValueH, correctionValueL, correctionFmin, correctionFmax, correctionK;
		int lineCorr=-1, line=0;
		// start from the first bin above the lower limit of the first band
		int i=(int)(1+Math.floor((double)FREQUENCY_LIMIT_LINE[0]/stepFreq));
		float freq=i*stepFreq;
		// Below the first centre the gain is flat at resultCoeff[0], because the slope is zero.
		correctionValueH=resultCoeff[0]; 
		correctionValueL=resultCoeff[0];
		correctionFmin=0f;
		correctionFmax=FREQUENCY_LINE[0];
		correctionK=(correctionValueH-correctionValueL)/(correctionFmax-correctionFmin);
		maxLevel=Float.NEGATIVE_INFINITY;
		maxLevelFrequency=0f;
		float totLevel=0f;
		
		for (; i<newData.length; i++){
			// Applies the gain interpolated linearly from the current segment, before freq
			// advances to the next bin.
			float value=newData[i]*((freq-correctionFmin)*correctionK+correctionValueL);
			totLevel+=value;
			if (maxLevel<value){ 
				maxLevel=value; 
				maxLevelFrequency=freq;
			}
			level+=value;
			freq+=stepFreq;

			// The while loop can pass several centres in one step. When the last centre is reached
			// it breaks before updating, so the 16000–20000 Hz segment stays in use and is
			// extrapolated.
			if (freq>correctionFmax && FREQUENCY_LINE.length>(lineCorr+1)) {
				while(freq>=FREQUENCY_LINE[lineCorr+1]){
					lineCorr++;
					if (FREQUENCY_LINE.length<=lineCorr+1) break;
					correctionValueL=resultCoeff[lineCorr];
					correctionValueH=resultCoeff[lineCorr+1];
					correctionFmin=FREQUENCY_LINE[lineCorr];
					correctionFmax=FREQUENCY_LINE[lineCorr+1];
					correctionK=(correctionValueH-correctionValueL)/(correctionFmax-correctionFmin);					
				}
			}
	
			// The band closes once the next bin reaches its upper edge. A zero sum becomes 1 (0
			// dB) to avoid log10(0). Bands that no bin lands in are skipped and keep their old
			// value, and the loop ends after the last edge.
			if (freq>=FREQUENCY_LIMIT_LINE[line+1]) {
				if (level==0) level=1;
				resultSpectrum[line]+=((float)(10*Math.log10(level))-resultSpectrum[line])/timeCoeff;
				level=0f;
				while(freq>=FREQUENCY_LIMIT_LINE[line+1]) {
					line++;
					if (FREQUENCY_LIMIT_LINE.length<=line+1) {
						i=newData.length;
						break;
					} 
				}
			}	
	
		} 
		// When stepFreq is above 8, band 1 is replaced by the mean of bands 0 and 2.
		if (stepFreq>8) resultSpectrum[1]=(resultSpectrum[0]+resultSpectrum[2])/2;
		if (totLevel==0) totLevel=1;
		totLevel=(float)(10*Math.log10(totLevel));
		totalLevel+=(totLevel-totalLevel)/timeCoeff;
		// Min and max are held back until drawPermission exceeds 2*stepFreq, so early unsettled
		// smoothed values are not recorded.
		if (drawPermission>2f*stepFreq){
			if (totalLevelMax<totalLevel) totalLevelMax=totalLevel;
			if (totalLevelMin>totalLevel) totalLevelMin=totalLevel;
		}
		if (maxLevel==0) maxLevel=1;
		maxLevel=(float)(10*Math.log10(maxLevel));
		return resultSpectrum;
	}
	
//full spectrum 
	public float[] calcSpectrumHD(float[] newData){
		drawPermission++;
		float freq = stepFreq, correctionValueH, correctionValueL, correctionFmin, correctionFmax, correctionK;
		int lineCorr=0;
		correctionValueH=resultCoeff[0]; 
		correctionValueL=resultCoeff[0];
		correctionFmin=0f;
		correctionFmax=FREQUENCY_LINE[lineCorr];
		correctionK=(correctionValueH-correctionValueL)/(correctionFmax-correctionFmin);
		maxLevel=Float.NEGATIVE_INFINITY;
		maxLevelFrequency=0f;
		float totLevel=0f;
		newData[0]=correctionValueL;
		for (int i=1; i<newData.length; i++){
			newData[i]*=((freq-correctionFmin)*correctionK+correctionValueL);
			// Zero bins become 1 before summing, so they show 0 dB and each adds 1 to the total.
			if (newData[i]==0f) newData[i]=1f;
			totLevel+=newData[i];
			if (maxLevel<newData[i]){ 
				maxLevel=newData[i]; 
				maxLevelFrequency=freq;
			}
			newData[i]=(float)(10f*Math.log10(newData[i]));
			freq+=stepFreq;

			if (freq>correctionFmax && FREQUENCY_LINE.length>(lineCorr+1)) {
				while(freq>=FREQUENCY_LINE[lineCorr+1]){
					lineCorr++;
					if (FREQUENCY_LINE.length<=lineCorr+1) break;
					correctionValueL=resultCoeff[lineCorr];
					correctionValueH=resultCoeff[lineCorr+1];
					correctionFmin=FREQUENCY_LINE[lineCorr];
					correctionFmax=FREQUENCY_LINE[lineCorr+1];
					correctionK=(correctionValueH-correctionValueL)/(correctionFmax-correctionFmin);					
				}
			}
	
		} 
		if (totLevel==0) totLevel=1;
		totLevel=(float)(10*Math.log10(totLevel));
		totalLevel+=(totLevel-totalLevel)/timeCoeff;
		if (drawPermission>2f*stepFreq){
			if (totalLevelMax<totalLevel) totalLevelMax=totalLevel;
			if (totalLevelMin>totalLevel) totalLevelMin=totalLevel;
		}
		if (maxLevel==0) maxLevel=1;
		maxLevel=(float)(10*Math.log10(maxLevel));
		return newData;
	}


	/**
	 * Affects bin frequencies at once, but timeCoeff only on the next setCorrectionTime.
	 */
	public void setStepFreq(float receivedStepFreq){ stepFreq=receivedStepFreq; }
	
	public float getTotalLevel(){ return totalLevel; }
	public float getTotalLevelMax(){ return totalLevelMax; }
	public float getTotalLevelMin(){ return totalLevelMin; }	
	
	public float getMaxLevel(){ return maxLevel; }
	public float getMaxLevelFrequency(){ return maxLevelFrequency; }
		
	public void resetUserCalibration(){
		for (int i=0; i<NUMBER_LINE; i++) userCoeff[i]=0f;
		setWeighingType(weighingType);
	}

	/**
	 * An array of the wrong length is ignored silently, and otherwise its values are copied and
	 * the gains recomputed.
	 */
	public void setUserCalibration(float[] receivedCoeff){
		if (receivedCoeff.length==userCoeff.length){
			for (int i=0; i<userCoeff.length; i++) userCoeff[i]=receivedCoeff[i];
			setWeighingType(weighingType);
		}
	}
	/**
	 * Returns the internal array, and edits to it reach resultCoeff only after setWeighingType or
	 * setUserCalibration runs.
	 */
	public float[] getUserCalibration(){ return userCoeff; }
	/**
	 * Clears measurements but keeps calibration, weighting and timing. The max starts at -infinity
	 * and the min at +infinity, so the first tracked level sets both.
	 */
	public void resetValue(){
		for (int i=0; i<resultSpectrum.length; i++) resultSpectrum[i]=0;
		totalLevel=0f;
		totalLevelMax=Float.NEGATIVE_INFINITY;
		totalLevelMin=Float.POSITIVE_INFINITY;
		maxLevel=0f;
		maxLevelFrequency=0f;
		drawPermission=0;
	}
	
	public boolean getPermissionToDraw(){ return drawPermission>2f*stepFreq;  }
}
