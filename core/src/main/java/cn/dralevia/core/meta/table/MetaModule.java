/*
 * Holds a module's name and Java package name, with the audit flag switched on by the constructor.
 */
package cn.dralevia.core.meta.table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MetaModule {

	private String name;

	private String packageName;

	private Boolean audit;

	public MetaModule(final String name, final String packageName) {
		this.name = name;
		this.packageName = packageName;
		this.audit = true;
	}

}
