package com.e1c.chassis.gears.concurrent;

import com.e1c.annotations.Nonnull;

import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class extending Java's {@link Thread} that defers an interruption requested while the thread runs an uninterruptible block
 * (see {@link DeferredInterruptionThreads#runUninterruptedly(java.util.concurrent.Callable)}) until that block ends. Outside of such
 * blocks {@link #interrupt()} interrupts the thread immediately.
 */
public final class DeferredInterruptionThread extends Thread {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(DeferredInterruptionThread.class);
    
    private final DeferredInterruptionContext context = new DeferredInterruptionContext();
    
    public DeferredInterruptionThread(Runnable target, String name) {
        super(target, name);
    }
    
    @Override
    public void interrupt() {
        // The Exception is created only so the log records the stack of the caller requesting the
        // interrupt.
        LOGGER.debug("DeferredInterruptionThread interrupted.", new Exception());
        // Taking lock2 first serialises this method with the end of an uninterruptible block,
        // which reads interruptRequested under lock2 and releases lock1 before lock2.
        context.lock2.lock(); //locking the second lock
        //if lock1 can be taken by the caller and is held only once, the thread is not in an uninterruptible block
        if (context.lock1.tryLock()) { //пытаемся захватить первый лок
            // A hold count of 1 means only this tryLock holds lock1, so no block is running. Above
            // 1, the caller is this thread inside its own block, so the request is deferred as
            // well.
            if (context.lock1.getHoldCount() == 1) {
                try {
                    super.interrupt(); //и если этот тред удерживает первую блокировку 1й раз
                } finally {
                    context.lock1.unlock();
                    context.lock2.unlock();
                }
                return; //то делаем interrupt без задержки
            } else {
                //если первый лок удерживается тредом больше 1 раза, то считаем, что это не момент для interrupt
                context.lock1.unlock(); //поэтому просто очищаем удержание первой блокировки
            }
        }
        //иначе..кто-то (могли сами) захватил первую блокировку и ждет, когда тред освободит первую блокировку
        //нужно дать знать, что взаимодействие с интерраптящим тредом требует interrupt
        context.interruptRequested = true;
        context.lock2.unlock(); //lock2 должен освободиться в любом случае
    }
    
    /**
     * Sets the interrupt flag without deferral; used only while the outermost block is finishing.
     */
    void interruptDirect() {
        super.interrupt();
    }
    
    @Nonnull
    DeferredInterruptionContext context() {
        return this.context;
    }
    
    static class DeferredInterruptionContext {
        
        //первая блокировка удерживается тредом, пока он выполняет небезопасный для interrupt (uninterruptible) блок
        final ReentrantLock lock1 = new ReentrantLock();
        
        //вторая защищает поле interruptRequested, т.к. нужно обрабатывать одновременное появление interrupt со
        //стороны и завершение самой функции
        final ReentrantLock lock2 = new ReentrantLock();
        
        //поле используется для хранения информации о том, что во время выполнения основного алгоритма был послан interrupt,
        //но внутренняя функция не прервалась. И извещает "окружение", что нужно сделать interrupt,
        //после того как треду не выполняет ничего "опасного" для получения interrupt или не получит его.
        @GuardedBy("lock2")
        volatile boolean interruptRequested = false;
    }
}
