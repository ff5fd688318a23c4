package com.raldeza.touch.audio;

import java.math.BigDecimal;

public class VolumeHelper {
	
	/**
	 * 从特定一个buffer计算音量
	 * @param buffer
	 * @return
	 */
	public static double calculateVolume(short[] buffer) {
		return calculateVolume(buffer, buffer.length);
	}
	
	/**
	 * 从buffer计算音量
	 * @param buffer
	 * @param readSize
	 * @return
	 */
	public static double calculateVolume(short[] buffer, int readSize) {
		if (buffer == null || buffer.length == 0) {
			return 0;
		}
		
		double sum = 0;
		for ( int i = 0; i < readSize; i++ ) {
			// 这里没有做运算的优化，为了更加清晰的展示代码
			sum += buffer[i] * buffer[i];
		}
		// Digital silence reads as volume 0, like an empty buffer: log10(0) has no volume.
		if (sum == 0) {
			return 0;
		}
		// Mean square, then RMS. Example: RMS 1000 gives 16.8 × log10(5e8) − 80 ≈ 66.14, just
		// above the threshold of 66.
		double amplitude = sum / readSize;
		double vol = Math.sqrt(amplitude);
		// 以 2e-6 为参考值取对数，再线性映射为音量值
		double db = 16.8 * Math.log10(vol / 2e-06) - 80.0;
		return round(db, 2); // 取2为小数   
	}
	
	private static double round(double v, int scale) {   
        String b = Double.toString(v);
        BigDecimal bigDecimal = new BigDecimal(b);
        return bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }   

}
