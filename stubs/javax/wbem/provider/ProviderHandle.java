// Stands in for the JSR-48 interface javax.wbem.provider.ProviderHandle: the handle a provider is given.
package javax.wbem.provider;

public interface ProviderHandle
{
}
