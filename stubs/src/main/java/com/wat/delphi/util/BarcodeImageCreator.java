package com.wat.delphi.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.oned.Code128Writer;

import java.io.File;

/**
 * Stand-in for the missing HIS framework: writes a Code 128 barcode image of a code under the
 * system temporary folder, at the relative folder given, and answers its relative path.
 */
public class BarcodeImageCreator {
	private final String relativeDir;

	public BarcodeImageCreator(String relativeDir) {
		this.relativeDir = relativeDir;
	}

	public String createBarcodeReportImageUrl(String code) {
		String url = relativeDir + "/" + code + ".png";
		try {
			File file = new File(System.getProperty("java.io.tmpdir"), url);
			file.getParentFile().mkdirs();
			MatrixToImageWriter.writeToPath(new Code128Writer().encode(code, BarcodeFormat.CODE_128, 300, 80), "png", file.toPath());
		} catch (Exception e) {
			throw new IllegalStateException("barcode " + code, e);
		}
		return url;
	}
}
