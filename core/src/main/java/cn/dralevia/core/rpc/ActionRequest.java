/*
 * A request that also carries the name of an action.
 */
package cn.dralevia.core.rpc;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class ActionRequest extends Request {

	private String action;

}
