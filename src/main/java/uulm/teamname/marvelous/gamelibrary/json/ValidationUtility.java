package uulm.teamname.marvelous.gamelibrary.json;

import java.util.Optional;
import java.util.stream.Collectors;

import jakarta.validation.Validation;
import jakarta.validation.Validator;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;

/**
 * Checks configs and messages against the constraints on their fields.
 */
public class ValidationUtility {
    private static final Validator validator = Validation.byDefaultProvider()
            .configure()
            .messageInterpolator(new ParameterMessageInterpolator())
            .buildValidatorFactory()
            .getValidator();

    /**
     * @return the violations as one readable string, or empty if the object is valid
     */
    public static Optional<String> validate(Object object) {
        String violations = validator.validate(object).stream()
                .map(violation -> violation.getPropertyPath() + " " + violation.getMessage())
                .sorted()
                .collect(Collectors.joining(", "));
        return violations.isEmpty() ? Optional.empty() : Optional.of(violations);
    }
}
