package cn.dralevia.core.module;

import cn.dralevia.core.util.SensitiveUtil;

import java.util.function.Supplier;

/**
 * 脱敏数据控制
 */
public class MaskManager {
  
  /**
   * Per-thread flag; when absent or false, mask() applies masking.
   */
  private final static ThreadLocal<Boolean> skipFlags = new ThreadLocal<>();

  /**
   * Execute the given supplier without applying masks.
   * 
   * @param <T>      the supplier result type
   * @param supplier the supplier to execute
   * @return result of the supplied function
   */
  public static <T> T execWithoutMask(Supplier<T> supplier) {
    // The flag is cleared in finally, so masking resumes on this thread even if the supplier
    // throws; a block inside another unmasked block leaves the outer block's flag set.
    boolean outer = skipFlags.get() != null;
    try {
      skipMask();
      return supplier.get();
    } finally {
      if (!outer) {
        restoreMask();
      }
    }
  }
  
  /**
   * 跳过脱敏
   */
  public static void skipMask() {
    skipFlags.set(Boolean.TRUE);
  }

  /**
   * 结束跳过脱敏
   */
  public static void restoreMask() {
    skipFlags.remove();
  }

  /**
   * 根据开关进行脱敏
   * 
   * @param type  脱敏规则
   * @param value 原始数据
   */
  public static Object mask(String type, Object value) {
    // The flag is a Boolean, so null (never set) means "mask". A null value stays null.
    Boolean skipMask = skipFlags.get();
    if (skipMask != null && skipMask || value == null) {
      return value;
    }
    return SensitiveUtil.mask(value.toString(), type);
  }

}
