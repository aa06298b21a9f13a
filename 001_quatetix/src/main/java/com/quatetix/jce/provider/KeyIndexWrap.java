package com.quatetix.jce.provider;

import java.security.spec.ECParameterSpec;

public class KeyIndexWrap {

	/**
	 * ECC密钥的 Index 包装
	 * @param param  Index+0x10000 是赋于cofactor字段
	 * @return 密钥索引
	 */
	public static int eccUnwrap(ECParameterSpec param) {
		int t = param.getCofactor();

		return t - 65536;
	}

}
