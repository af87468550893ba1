/*
 * Lists the supported protocols and maps text such as "sftp" to its constant without regard to
 * case, throwing SystemException for null or unknown text.
 */
package com.raltetix.common.net.ftp;

import com.raltetix.exception.SystemException;

public enum FtpType {
	FTP("FTP"), SFTP("SFTP");

	private String desc;

	private FtpType(String desc) {
		this.desc = desc;
	}

	public static FtpType getFtpTypeByDesc(String desc) throws SystemException {
		if (desc != null) {
			for (FtpType type : values()) {
				if (type.desc.equals(desc.toUpperCase())) {
					return type;
				}
			}
		}

		throw new SystemException("implementacion de ftp no encontrada: " + desc);
	}

}
