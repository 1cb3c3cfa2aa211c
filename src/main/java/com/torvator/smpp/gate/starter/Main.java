/*
 * Starts and stops the gateway process. startApplication picks the config file and builds a
 * caching PicoContainer holding the config, data source, DAOs and service managers. It then
 * fetches the managers and hands each one the SMPP manager. They start in order: SMPP, then JMS
 * MO, SMSC and JMS MT. stopApplication releases the fetched components in a fixed order, skipping
 * any that were never obtained. Outside test mode, a JVM shutdown hook runs it.
 */
package com.torvator.smpp.gate.starter;

import com.torvator.smpp.gate.db.DbWrapper;
import com.torvator.smpp.gate.db.TomcatDataSource;
import com.torvator.smpp.gate.jms.JmsMoServiceManager;
import com.torvator.smpp.gate.jms.JmsMtServiceManager;
import com.torvator.smpp.gate.jms.JmsWrapper;
import com.torvator.smpp.gate.jms.charge.ChargeResponseResender;
import com.torvator.smpp.gate.jms.impl.JmsMtServiceManagerImpl;
import com.torvator.smpp.gate.jms.mo.JmsMoServiceManagerImpl;
import com.torvator.smpp.gate.jms.mo.MultiMoMerger;
import com.torvator.smpp.gate.jms.mo.recovery.MoResponseAckResender;
import com.torvator.smpp.gate.jms.mt.MtResponseResender;
import com.torvator.smpp.gate.jms.spi.OracleChargeDao;
import com.torvator.smpp.gate.jms.spi.OracleJmsInfoDao;
import com.torvator.smpp.gate.jms.spi.OracleJmsMoConnectionsDao;
import com.torvator.smpp.gate.jms.spi.OracleJmsMoMappingDao;
import com.torvator.smpp.gate.jms.spi.OracleMoDao;
import com.torvator.smpp.gate.jms.spi.OracleMtDao;
import com.torvator.smpp.gate.smpp.SmppServiceManager;
import com.torvator.smpp.gate.smpp.impl.QuerySender;
import com.torvator.smpp.gate.smpp.impl.SmppServiceManagerImpl;
import com.torvator.smpp.gate.smpp.impl.cache.MtCacheCleaner;
import com.torvator.smpp.gate.smpp.spi.OracleConnectionDao;
import com.torvator.smpp.gate.smsc.SmscServiceManager;
import com.torvator.smpp.gate.smsc.impl.SmscServiceManagerImpl;
import com.torvator.smpp.gate.smsc.spi.OracleSmscDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscJmsMoConnDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscJmsMoDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscJmsMoMappingDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscJmsMtConnDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscJmsMtDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscJmsMtMappingDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscMoDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscMoMappingDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscMtDao;
import com.torvator.smpp.gate.smsc.spi.OracleSmscMtMappingDao;
import com.torvator.smpp.gate.util.LoggerInit;
import com.torvator.smpp.gate.util.MDC;
import com.torvator.smpp.gate.util.RealPath;
import com.torvator.smpp.gate.util.conf.DbConfig;
import com.torvator.smpp.gate.util.conf.impl.DbConfigImpl;
import com.torvator.smpp.gate.util.conf.impl.XmlConfigImpl;
import com.torvator.smpp.gate.util.conf.impl.db.OracleConfigDao;

import java.io.File;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;
import org.picocontainer.injectors.ProviderAdapter;

public class Main {

  /**
   * A relative path handed to LoggerInit, whereas APP_CONFIG is resolved against RealPath.
   */
  private static final String LOGGER_CONFIG = "conf/logging.xml";

  private static final String APP_CONFIG = "conf/config.xml";

  private SmppServiceManager smppServiceManager;

  private SmscServiceManager smscServiceManager;

  private JmsMtServiceManager jmsMtServiceManager;

  private JmsMoServiceManager jmsMoServiceManager;

  private JmsWrapper broker;

  private DbWrapper cache;

  private DbConfig dbConfig;

  public void startApplication() {
    // Setting the config system property switches to test mode. That file is used as is, logging
    // is not initialised and no shutdown hook is added.
    String configProp = System.getProperty("config");
    boolean testMode = configProp != null;
    String greeting;
    String appConfig;

    if (!testMode) {
      greeting = "Starting application...";
      appConfig = RealPath.INSTANCE.getRealPath() + File.separator + APP_CONFIG;
    } else {
      greeting = "Starting application in test mode...";
      appConfig = configProp;
    }

    System.err.println(greeting);

    try {
      if (!testMode) {
        LoggerInit.INSTANCE.initialize(LOGGER_CONFIG);
      }

      // withCaching makes each component a single shared instance, so a manager fetched below is
      // the same object injected elsewhere. withLocking synchronises access to the container.
      MutablePicoContainer pico = new PicoBuilder().withLocking().withCaching().build();

      pico.addComponent(new XmlConfigImpl(appConfig));
      // Supplies the DataSource from the TomcatDataSource provider to every DAO whose constructor
      // takes one.
      pico.addAdapter(new ProviderAdapter(new TomcatDataSource()));
      pico.addComponent(DbConfigImpl.class);

      // Smpp
      pico.addComponent(SmppServiceManagerImpl.class);
      pico.addComponent(OracleConnectionDao.class);
      // Smsc
      pico.addComponent(SmscServiceManagerImpl.class);
      pico.addComponent(OracleSmscDao.class);
      // JmsMt
      pico.addComponent(JmsMtServiceManagerImpl.class);
      pico.addComponent(OracleJmsInfoDao.class);
      pico.addComponent(OracleChargeDao.class);
      pico.addComponent(OracleMtDao.class);
      pico.addComponent(ChargeResponseResender.class);
      pico.addComponent(MtResponseResender.class);

      // JmsMo
      pico.addComponent(JmsMoServiceManagerImpl.class);
      pico.addComponent(OracleMoDao.class);
      pico.addComponent(OracleJmsMoMappingDao.class);
      pico.addComponent(OracleJmsMoConnectionsDao.class);
      pico.addComponent(MoResponseAckResender.class);
      pico.addComponent(MultiMoMerger.class);

      // Services
      pico.addComponent(JmsWrapper.class);
      pico.addComponent(DbWrapper.class);
      pico.addComponent(MtCacheCleaner.class);
      pico.addComponent(QuerySender.class);

      // Dao
      pico.addComponent(OracleSmscJmsMtDao.class);
      pico.addComponent(OracleSmscJmsMoDao.class);
      pico.addComponent(OracleSmscMtDao.class);
      pico.addComponent(OracleSmscMoDao.class);
      pico.addComponent(OracleSmscMtMappingDao.class);
      pico.addComponent(OracleSmscMoMappingDao.class);
      pico.addComponent(OracleSmscJmsMtMappingDao.class);
      pico.addComponent(OracleSmscJmsMoMappingDao.class);
      pico.addComponent(OracleSmscJmsMtConnDao.class);
      pico.addComponent(OracleSmscJmsMoConnDao.class);
      pico.addComponent(OracleConfigDao.class);

      // Components are created on first getComponent, together with what their constructors need.
      // dbConfig is kept so stopApplication can close it.
      dbConfig = pico.getComponent(DbConfig.class);

      // Each step first sets the MDC tag of the component it works on.
      MDC.put("broker");
      broker = pico.getComponent(JmsWrapper.class);

      MDC.put("cache");
      cache = pico.getComponent(DbWrapper.class);

      MDC.put("smpp");
      smppServiceManager = pico.getComponent(SmppServiceManager.class);
      // The SMPP manager is started before the other managers are even fetched, and each of them
      // receives it through its setter.
      smppServiceManager.start();

      MDC.put("smsc");
      smscServiceManager = pico.getComponent(SmscServiceManager.class);
      smscServiceManager.setSmppServiceManager(smppServiceManager);

      // JmsMt
      MDC.put("jms");
      jmsMtServiceManager = pico.getComponent(JmsMtServiceManager.class);
      jmsMtServiceManager.setSmppServiceManager(smppServiceManager);

      // JmsMo
      MDC.put("jmsmo");
      jmsMoServiceManager = pico.getComponent(JmsMoServiceManager.class);
      jmsMoServiceManager.setSmppServiceManager(smppServiceManager);
      MDC.put("jmsmo");
      // JMS MO starts first, then SMSC, then JMS MT.
      jmsMoServiceManager.start();
      // Start the remaining services
      MDC.put("smsc");
      smscServiceManager.start();
      MDC.put("jms");
      jmsMtServiceManager.start();

      // Clears the tag so later work on this thread is not labelled with the last component.
      MDC.remove();

      if (!testMode) {
        // Added only after every start call succeeded.
        Runtime.getRuntime().addShutdownHook(new ShutdownHookThread());
      }

      System.err.println("Application started.");

    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  /**
   * dbConfig closes first, then JMS MT, SMSC, JMS MO (stopped and closed), SMPP, broker and cache.
   * Each null check skips a component whose field was never set.
   */
  public void stopApplication() {
    System.err.println("Stopping application...");
    if (dbConfig != null) {
      dbConfig.close();
    }
    if (jmsMtServiceManager != null) {
      MDC.put("jms");
      jmsMtServiceManager.stop();
    }
    if (smscServiceManager != null) {
      MDC.put("smsc");
      smscServiceManager.stop();
    }
    if (jmsMoServiceManager != null) {
      MDC.put("jmsmo");
      jmsMoServiceManager.stop();
      jmsMoServiceManager.close();
    }
    if (smppServiceManager != null) {
      MDC.put("smpp");
      smppServiceManager.stop();
    }
    if (broker != null) {
      MDC.put("broker");
      broker.close();
    }
    if (cache != null) {
      MDC.put("cache");
      cache.close();
    }
    System.err.println("Application stopped.");
  }

  /**
   * Arguments are ignored; configuration comes from the config property or the default path.
   */
  public static void main(final String... args) {
    Main main = new Main();
    main.startApplication();
  }

  /**
   * An inner, non-static class, so run calls stopApplication on this Main instance and its fields.
   */
  private class ShutdownHookThread extends Thread {

    @Override
    public void run() {
      stopApplication();
    }

  }
}
