// Stand-in for NeoForge's net.neoforged.neoforge.transfer.CombinedResourceHandler
package net.neoforged.neoforge.transfer;

import java.util.List;

import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Several handlers seen as one: their indices follow each other in order. */
public class CombinedResourceHandler<T> implements ResourceHandler<T> {
    private final List<? extends ResourceHandler<T>> handlers;

    @SafeVarargs
    public CombinedResourceHandler(ResourceHandler<T>... handlers) {
        this(List.of(handlers));
    }

    public CombinedResourceHandler(List<? extends ResourceHandler<T>> handlers) {
        this.handlers = List.copyOf(handlers);
    }

    /** The handler holding combined index {@code index}, and the index within it. */
    private <R> R at(int index, java.util.function.BiFunction<ResourceHandler<T>, Integer, R> op) {
        int i = index;
        for (ResourceHandler<T> h : handlers) {
            if (i < h.size()) return op.apply(h, i);
            i -= h.size();
        }
        throw new IndexOutOfBoundsException("index " + index + " of " + size());
    }

    @Override
    public int size() {
        int n = 0;
        for (ResourceHandler<T> h : handlers) n += h.size();
        return n;
    }

    @Override
    public T getResource(int index) {
        return at(index, ResourceHandler::getResource);
    }

    @Override
    public long getAmountAsLong(int index) {
        return at(index, ResourceHandler::getAmountAsLong);
    }

    @Override
    public long getCapacityAsLong(int index, T resource) {
        return at(index, (h, i) -> h.getCapacityAsLong(i, resource));
    }

    @Override
    public boolean isValid(int index, T resource) {
        return at(index, (h, i) -> h.isValid(i, resource));
    }

    @Override
    public int insert(int index, T resource, int amount, TransactionContext transaction) {
        return at(index, (h, i) -> h.insert(i, resource, amount, transaction));
    }

    @Override
    public int extract(int index, T resource, int amount, TransactionContext transaction) {
        return at(index, (h, i) -> h.extract(i, resource, amount, transaction));
    }
}
