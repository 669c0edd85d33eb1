package com.dralator.fikrfree.audio;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Complex FFT of n points over interleaved re/im data; the work is JTransforms'.
 */
public class ComplexDoubleFFT {
	private final DoubleFFT_1D fft;

	public ComplexDoubleFFT(int n) {
		fft = new DoubleFFT_1D(n);
	}

	/** Backward transform in place, unnormalised. */
	public void bt(double[] data) {
		fft.complexInverse(data, false);
	}
}
