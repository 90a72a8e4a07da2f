// Stand-in for the Pokemon mod's Species: identifier, name, labels and forms of a species.
package com.cobblemon.mod.common.pokemon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * getForms() here always starts with the standard form, while Cobblemon's Species keeps only
 * alternate forms in its forms list, which can be empty, and holds the standard form apart.
 */
public class Species {
    public static final String LEGENDARY = "legendary";
    public static final String MYTHICAL = "mythical";
    public static final String ULTRA_BEAST = "ultra_beast";

    private final ResourceLocation resourceIdentifier;
    private final String name;
    private final Set<String> labels;
    private final FormData standardForm;
    private final List<FormData> forms;

    /**
     * The standard form comes first in getForms(), followed by the other forms.
     */
    public Species(ResourceLocation resourceIdentifier, String name, Set<String> labels, FormData standardForm, FormData... otherForms) {
        this.resourceIdentifier = resourceIdentifier;
        this.name = name;
        this.labels = Collections.unmodifiableSet(new LinkedHashSet<>(labels));
        this.standardForm = standardForm;
        List<FormData> all = new ArrayList<>();
        all.add(standardForm);
        all.addAll(List.of(otherForms));
        this.forms = List.copyOf(all);
    }

    public ResourceLocation getResourceIdentifier() {
        return resourceIdentifier;
    }

    public String getName() {
        return name;
    }

    public Set<String> getLabels() {
        return labels;
    }

    public FormData getStandardForm() {
        return standardForm;
    }

    public List<FormData> getForms() {
        return forms;
    }

    /**
     * The species' form with this name (case-insensitive), or null.
     */
    public FormData getFormByName(String formName) {
        for (FormData form : forms) {
            if (form.getName().equalsIgnoreCase(formName)) {
                return form;
            }
        }
        return null;
    }
}
