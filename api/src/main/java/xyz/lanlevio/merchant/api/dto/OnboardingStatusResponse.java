/*
 * Onboarding progress with start and completion timestamps kept as strings. Unlike the bootstrap's
 * OnboardingSection, it has no NON_NULL rule, so null fields serialize as JSON null.
 */
package xyz.lanlevio.merchant.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record OnboardingStatusResponse(
        @JsonProperty("status") String status,
        @JsonProperty("resume_mode") String resumeMode,
        @JsonProperty("completed_steps") List<String> completedSteps,
        @JsonProperty("next_step") String nextStep,
        @JsonProperty("started_at") String startedAt,
        @JsonProperty("completed_at") String completedAt
) {}
