/*
 * Bootstraps the module once its dependencies are injected: runs the table, view and data loaders,
 * makes sure a super user row exists in auth_user, initialises configuration and starts jobs when
 * the job service is enabled. Every loader finishes execute before any doLast runs, so that second
 * pass sees the work of all three loaders.
 */
package cn.dralevia.core.module;

import cn.dralevia.core.app.AppSettings;
import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.meta.loader.AbstractLoader;
import cn.dralevia.core.meta.loader.DataLoader;
import cn.dralevia.core.meta.loader.TableLoader;
import cn.dralevia.core.meta.loader.ViewLoader;
import cn.dralevia.core.service.JobService;
import cn.dralevia.core.service.MetaConfigService;
import cn.dralevia.core.util.PasswordUtil;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;

import java.util.Date;
import java.util.List;

public class ModuleManager {

  @Resource
  private TableLoader tableLoader;

  @Resource
  private ViewLoader viewLoader;

  @Resource
  private DataLoader dataLoader;
  
  @Resource
  private MetaConfigService configService;
  
  @Resource
  private JobService jobService;

  @PostConstruct
  public void initialize() {
    List<AbstractLoader> metaLoaders = List.of(tableLoader, viewLoader, dataLoader);
    // Loaders run in list order, tables before views before data.
    metaLoaders.forEach(loader -> loader.execute(false));
    metaLoaders.forEach(AbstractLoader::doLast);
    // The super user code and first password are read from settings, with "admin" as the default;
    // it is looked up in auth_user by that code.
    String superUserCode = AppSettings.get().get("data.super.user.code", "admin");
    Row user = Query.of("auth_user").filter("code = ?", superUserCode).fetchOne();
    if (user == null) {
      // A fresh salt is generated for the user and stored beside the hash, so the password can
      // later be hashed again with the same salt and compared.
      String salt = PasswordUtil.generateSalt();
      String password = PasswordUtil.hashPassword(AppSettings.get().get("data.super.user.password", "admin"), salt);
      user = Row.create().set("code", superUserCode).set("password", password).set("password_salt", salt).set("name", "超级管理员");
      user.set("password_updated_at", new Date()).set("blocked", false);
      Query.of("auth_user").insert(user);
    }

    // Initialize
    configService.initConfig();
    
    // Start jobs
    if (jobService.isEnabled()) {
      jobService.start();
    }
  }

  /**
   * Re-runs only the view loader, passing true instead of the false used at start-up.
   */
  public void restore() {
    viewLoader.execute(true);
  }

}
