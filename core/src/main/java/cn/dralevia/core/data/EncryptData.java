/*
 * Holds a single string value, with Lombok generating its getter and setter.
 */
package cn.dralevia.core.data;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EncryptData {
    private String data;
}
