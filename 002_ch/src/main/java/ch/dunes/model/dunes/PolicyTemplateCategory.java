package ch.dunes.model.dunes;

/**
 * Model object type registered for dunes URI conversion under "PolicyTemplateCategory".
 */
public class PolicyTemplateCategory
{
}
