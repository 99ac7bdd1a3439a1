package cn.talnezo.sdk;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server runs on its own thread, and start() blocks until the shutdown hook signals STOP and
 * then exits with status 0. An exception from server.start is printed and exits with status 1.
 */
public class ServerApp {

    // 停止锁
    private static final ReentrantLock LOCK = new ReentrantLock();
    // 停止条件
    private static final Condition STOP = LOCK.newCondition();

    //控制台日志对象
    private static final Logger LOG = LoggerFactory.getLogger(ServerApp.class);

    ///启动程序开始方法,同时调用
    public void start(ServerInf server) throws Exception {
        // 另开线程执行
        new Thread(() -> {
            try {
                server.start(this);
            } catch (Exception e1) {
                e1.printStackTrace();
                System.exit(1);
            }
        }).start();


        // 注册jvm退出hook, 以优雅的停止服务
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOG.info("jvm退出, 所有服务停止.");
            stop(server);
            try {
                LOCK.lock();
                STOP.signal();
            } finally {
                LOCK.unlock();
            }
        }, "主线程关闭"));

        try {
            LOCK.lock();
            STOP.await();
        } catch (InterruptedException e) {
            LOG.error("服务停止, 被其它服务中断!", e);
        } finally {
            LOCK.unlock();
        }

        LOG.debug("停止");

        System.exit(0);
    }

    private void stop(ServerInf server) {
        LOG.info("停止服务");
        server.stop(this);
    }
}
